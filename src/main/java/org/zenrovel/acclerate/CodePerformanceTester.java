/*
 * Benchmarks a Runnable by calling it repeatedly until the elapsed nanoTime reaches testTime, then
 * reports average nanoseconds per call and calls per second. A shared tester with an empty body,
 * run through calibrate, measures the loop's own cost per call. Every run after calibration
 * subtracts that cost times the call count from the measured time.
 */
package org.zenrovel.acclerate;

public class CodePerformanceTester implements Runnable {
	private static CodePerformanceTester cpft = new CodePerformanceTester("Empty",()->{});

	public static void calibrate() {
		cpft.run();
		EmptyTimeCalibrate = cpft.getTimePerRun();
		System.out.println("校准时间："+EmptyTimeCalibrate);
	}
	/**
	 * Stays negative until calibrate runs, and while negative the raw elapsed time is kept
	 * uncorrected.
	 */
	private static long EmptyTimeCalibrate = -1;
	private String testName;
	private long testTime = 5000000000L;
	private Runnable target;
	private long testTimeUsed = 1000;
	private long runCounter = 1000;

	public void run(){
		System.out.println(testName + "测试开始");
		long counter = 0;
		long end;
		long start = System.nanoTime();
		// The target runs at least once, so counter is never zero when getTimePerRun divides by
		// it.
		for (; ; ){
			target.run();
			end = System.nanoTime();
			counter++;
			if(end - start >= testTime){
				break;
			}
		}
		if(EmptyTimeCalibrate<0){
			testTimeUsed =  end - start;
		}else{
			// Example: 10,000 ns over 1,000 calls with a 2 ns calibration leaves 8,000 ns, or 8 ns
			// per call.
			testTimeUsed =  end - start - EmptyTimeCalibrate*counter;
		}

		runCounter = counter;
		print();
	}

	public CodePerformanceTester(String testName, Runnable target) {
		this.testName = testName;
		this.target = target;
	}

	public CodePerformanceTester(String testName, Runnable target,long testTime) {
		this.testName = testName;
		this.target = target;
		this.testTime = testTime;
	}

	public long getTestTime() {
		return testTime;
	}

	public void setTestTime(long testTime) {
		this.testTime = testTime;
	}

	public long getTestTimeUsed() {
		return testTimeUsed;
	}

	public long getRunCounter() {
		return runCounter;
	}

	public long getTimePerRun(){
		return testTimeUsed/runCounter;
	}

	public long getRunSpeedPerSecond(){
		return runCounter*1000000000L/testTimeUsed;
	}

	public String getTestName() {
		return testName;
	}

	public Runnable getTarget() {
		return target;
	}

	public void print(){
		System.out.println("平均耗时："+getTimePerRun()+"ns,平均每秒执行速度"+(double)getRunSpeedPerSecond()/1000000+"M/s");
	}
}

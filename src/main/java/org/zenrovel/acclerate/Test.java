/*
 * Times small operations by wrapping each in a Runnable and running it through
 * CodePerformanceTester, after one calibrate call at the start. The operations are 1 KiB
 * allocations from a BufferedArena, unparking a platform thread, a ThreadParker and a virtual
 * thread, plain, volatile and atomic int increments, a CAS, sin and sqrt. Before each unpark case
 * a thread is started that loops forever, parking 1 ms and then doing busy work, so the timed
 * unpark calls have a live target. The private test* helpers instead time one operation with
 * System.nanoTime and print a rate derived from the element count.
 */
package org.zenrovel.acclerate;

import java.lang.foreign.Arena;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

public class Test {
	/**
	 * Volatile sink for the sin and sqrt results, so each timed call ends in a write that cannot
	 * be dropped.
	 */
	public static volatile double d;
	/**
	 * Park/unpark pair for one waiter where a flag records each unpark, so an unpark that lands
	 * while the waiter is not parked makes its next park return at once instead of being lost.
	 */
	public static class ThreadParker {
	    /**
	     * Set by the first thread that parks and never replaced, so unpark only ever wakes that
	     * thread.
	     */
	    private volatile Thread parkedThread;
	    private volatile boolean signal = false;
	    private volatile boolean inpark = false;
	    
	    public void park() {
	    	if(parkedThread == null)parkedThread = Thread.currentThread();
	    	// inpark is set before signal is checked, so a racing unpark does call LockSupport.unpark.
	    	this.inpark = true;
	    	if(!this.signal) {
	    		LockSupport.park();
	    	}
	    	inpark = false;
	    	// Clearing after waking consumes the signal, so several unparks before one park
	    	// release only that park, and a signal that arrived early is consumed here without
	    	// blocking.
	    	this.signal = false;
	    }
	    
	    /**
	     * Like park, inpark is set before signal is checked, so an unpark racing with this call
	     * does call LockSupport.unpark; a spurious or timed wakeup also clears the signal.
	     */
	    public void parkNanos(long nanos) {
	    	if(parkedThread == null)parkedThread = Thread.currentThread();
	    	this.inpark = true;
	    	if(!this.signal) LockSupport.parkNanos(nanos);
	    	inpark = false;
	    	this.signal = false;
	    }
	    
	    public void unpark() {
	    	this.signal = true;
	    	// When the waiter is outside park the flag alone is enough, because its next park sees
	    	// signal and skips blocking, so the LockSupport call is saved.
	    	if(!inpark)return;
	        LockSupport.unpark(parkedThread);
	    }
	}
	public static void main(String[] args) throws InterruptedException {
		CodePerformanceTester.calibrate();
		final Arena ar = BufferedArena.ofBuffered();
		(new CodePerformanceTester("Auto Arena", new Runnable() {
			public void run() {
				ar.allocate(1024);
			}
		}, 60000000000l)).run();
		final Thread t = new Thread(() -> {
			int x = 0;
			while(true) {
				// Parks for 1 ms, then doubles x 5000 times as busy work, so the timed unparks
				// reach the thread both while it is parked and while it is running.
				LockSupport.parkNanos(1000000);
				for(int i = 0;i < 5000;i++) {
					x += x;
				}
			}
		});
		t.start();
		(new CodePerformanceTester("NativeThread unpark", new Runnable() {
			public void run() {
				LockSupport.unpark(t);
			}
		})).run();
		System.out.println();
		final ThreadParker  tp = new ThreadParker();
		final Thread top = new Thread(() -> {
			int x = 0;
			while(true) {
				// Same loop as above but parked through ThreadParker, so the timed calls go
				// through its flag check instead of straight to LockSupport.
				tp.parkNanos(1000000);
				for(int i = 0;i < 5000;i++) {
					x += x;
				}
			}
		});
		top.start();
		(new CodePerformanceTester("NativeThread unpark", new Runnable() {
			public void run() {
				tp.unpark();
			}
		})).run();
		System.out.println();
		// A virtual thread with the same park-then-spin loop, for comparison with the platform
		// thread.
		final Thread tv = Thread.ofVirtual().start(() -> {
			while(true) {
				int x = 0;
				LockSupport.parkNanos(1000000);
				for(int i = 0;i < 5000;i++) {
					x+=x;
				}
			}
		});
		(new CodePerformanceTester("VirtualThread unpark", new Runnable() {
			public void run() {
				LockSupport.unpark(tv);
			}
		})).run();
		System.out.println();
		(new CodePerformanceTester("IntInc", new Runnable() {
			int x = 0;
			public void run() {
				x++;
			}
		})).run();
		System.out.println();
		(new CodePerformanceTester("VolatileIntInc", new Runnable() {
			volatile int x = 0;
			public void run() {
				x++;
			}
		})).run();
		System.out.println();
		(new CodePerformanceTester("AtomicIntInc", new Runnable() {
			AtomicInteger x = new AtomicInteger(0);
			public void run() {
				x.incrementAndGet();
			}
		})).run();
		System.out.println();
		(new CodePerformanceTester("AtomicIntCAS", new Runnable() {
			AtomicInteger x = new AtomicInteger(0);
			public void run() {
				x.compareAndSet(x.get(), x.get()+1);
			}
		})).run();
		System.out.println();
		(new CodePerformanceTester("sin", new Runnable() {
			@Override
			public void run() {
				Test.d = Math.sin(Math.PI/3);
			}
		})).run();
		System.out.println();
		(new CodePerformanceTester("sqrt", new Runnable() {
			@Override
			public void run() {
				Test.d = Math.sqrt(Math.PI/3);
			}
		})).run();
		System.out.println();
	}
	
	private static void testArrayCopySpeed(int i) {
		byte[] a = new byte[i];
		byte[] b = new byte[i];
		long start = System.nanoTime();
		System.arraycopy(a, 0, b, 0, i);
		long time = System.nanoTime() - start;
		// Bytes per second, then divided by 1024 twice for MiB/s: 1,048,576 bytes in 500,000 ns
		// gives 2,097,152,000 B/s, printed as 2000 MB/s; a measured time of 0 makes this division
		// throw ArithmeticException.
		long speed = (i * 1000000000L)/time;
		System.out.println(speed/1024/1024+" MB/s");
	}
	private static void testSpeedD(int i) {
		byte[] a = new byte[i];
		byte[] b = new byte[i];
		long start = System.nanoTime();
		FastLib.arraycopy(a, 0, b, 0, i);
		long time = System.nanoTime() - start;
		long speed = (i * 1000000000L)/time;
		System.out.println(speed/1024/1024+" MB/s");
	}
	private static void testByteBufferCopySpeed(int i) {
		ByteBuffer a = ByteBuffer.allocateDirect(i);
		ByteBuffer b = ByteBuffer.allocateDirect(i);
		long start = System.nanoTime();
		b.put(a);
		long time = System.nanoTime() - start;
		long speed = (i * 1000000000L)/time;
		System.out.println(speed/1024/1024+" MB/s");
	}
	private static void testArrayListSpeed(int i) {
		ArrayList<Integer> al = new ArrayList<>(i);
		long start = System.nanoTime();
		Integer ir = 0;
		for(int j = 0;j < i;j++) {
			al.add(ir);
		}
		long time = System.nanoTime() - start;
		long speed = (i * 1000000000L)/time;
		// The element count goes through the same 1024 * 1024 division, so the printed figure is
		// in units of 1,048,576 adds per second.
		System.out.println(speed/1024/1024+" M/s");
	}
	private static void testLinkedListSpeed(int i) {
		LinkedList<Integer> al = new LinkedList<>();
		long start = System.nanoTime();
		Integer ir = 0;
		for(int j = 0;j < i;j++) {
			al.add(ir);
		}
		long time = System.nanoTime() - start;
		long speed = (i * 1000000000L)/time;
		System.out.println(speed/1024/1024+" M/s");
	}
	private static void testConcurrentLinkedQueueSpeed(int i) {
		ConcurrentLinkedQueue<Integer> al = new ConcurrentLinkedQueue<>();
		long start = System.nanoTime();
		Integer ir = 0;
		for(int j = 0;j < i;j++) {
			al.add(ir);
			// Polling right after each add keeps the queue at no more than one element, so the
			// timing covers a matched add/poll pair.
			al.poll();
		}
		long time = System.nanoTime() - start;
		long speed = (i * 1000000000L)/time;
		System.out.println(speed/1024/1024+" M/s");
	}
	private static void testArrayBlockingQueueSpeed(int i) {
		// Capacity i keeps add from ever overflowing, but i of 0 makes the constructor throw
		// IllegalArgumentException.
		ArrayBlockingQueue<Integer> al = new ArrayBlockingQueue<Integer>(i);
		long start = System.nanoTime();
		Integer ir = 0;
		for(int j = 0;j < i;j++) {
			al.add(ir);
			al.poll();
		}
		long time = System.nanoTime() - start;
		long speed = (i * 1000000000L)/time;
		System.out.println(speed/1024/1024+" M/s");
	}
	private static void testNativeThreadUnparkSpeed(int i) {
		Thread t = new Thread(() -> {
			while(true) {
				LockSupport.parkNanos(1000000);
			}
		});
		t.start();
		// Only the unpark loop is timed, and the started thread keeps looping after this method
		// returns.
		long start = System.nanoTime();
		for(int j = 0;j < i;j++) {
			LockSupport.unpark(t);
		}
		long time = System.nanoTime() - start;
		long speed = (i * 1000000000L)/time;
		System.out.println(speed/1024/1024+" M/s");
	}
	private static void testVirtualThreadUnparkSpeed(int i) {
		Thread t = Thread.ofVirtual().start(() -> {
			while(true) {
				LockSupport.parkNanos(1000000);
			}
		});
		long start = System.nanoTime();
		for(int j = 0;j < i;j++) {
			LockSupport.unpark(t);
		}
		long time = System.nanoTime() - start;
		long speed = (i * 1000000000L)/time;
		System.out.println(speed/1024/1024+" M/s");
	}
}

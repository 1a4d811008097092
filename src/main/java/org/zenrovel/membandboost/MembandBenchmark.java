/*
 * Measures copy and allocation speed for byte arrays and ByteBuffers at sizes growing from 1 byte
 * to 256 KiB. Each test* method builds a BandwidthTest for one technique and one size, runs it for
 * 2 seconds and returns it. runFullBenchmark collects every result for each size and passes them
 * to MemoryBenchmarkReporter for a console report and a CSV file. benchmark calibrates
 * CodePerformanceTester first and catches errors so a failed run still prints a message.
 */
package org.zenrovel.membandboost;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.zenrovel.acclerate.CodePerformanceTester;
import org.zenrovel.acclerate.FastLib;

public class MembandBenchmark {
	/**
	 * The per-test run time, 2 seconds in nanoseconds, passed as testTime to each BandwidthTest.
	 */
	private static final long TEST_DURATION_NS = TimeUnit.SECONDS.toNanos(2);
	/**
	 * Volatile sink that receives copy targets and allocated buffers, so the work stays reachable
	 * outside the timed lambda.
	 */
	public static volatile Object preventOptimization;
	public static BandwidthTest testSwitchCopy(long size) {
		// Arrays and buffers are int-sized, so sizes beyond Integer.MAX_VALUE give null instead of
		// a result.
		if (size > Integer.MAX_VALUE)
			return null;

		int intSize = (int) size;
		byte[] src = new byte[intSize];
		byte[] dst = new byte[intSize];
		BandwidthTest bwt = new BandwidthTest("switchcopy", (bytes) -> FastLib.switchArraycopy(src, 0, dst, 0, intSize),
				size, TEST_DURATION_NS);
		preventOptimization = dst;
		bwt.run();
		return bwt;
	}
	public static BandwidthTest testForCopy(long size) {
		if (size > Integer.MAX_VALUE)
			return null;

		int intSize = (int) size;
		byte[] src = new byte[intSize];
		byte[] dst = new byte[intSize];
		BandwidthTest bwt = new BandwidthTest("forcopy", (l) -> {
			// l is the size BandwidthTest passes in, equal to intSize, so each run copies the
			// whole array one byte at a time.
			for(int i = 0;i < l;i++) {
				dst[i] = src[i];
			}
		},
				size, TEST_DURATION_NS);
		preventOptimization = dst;
		bwt.run();
		return bwt;
	}

	public static BandwidthTest testArrayCopy(long size) {
		if (size > Integer.MAX_VALUE)
			return null;

		int intSize = (int) size;
		byte[] src = new byte[intSize];
		byte[] dst = new byte[intSize];
		// The length comes from the consumer argument, which BandwidthTest sets to the same size
		// as the arrays.
		BandwidthTest bwt = new BandwidthTest("System.arraycopy", (bytes) -> System.arraycopy(src, 0, dst, 0, (int)(long)bytes),
				size, TEST_DURATION_NS);
		preventOptimization = dst;
		bwt.run();
		return bwt;
	}

	public static BandwidthTest testSwitchDirectBufferPut(long size) {
		if (size > Integer.MAX_VALUE)
			return null;

		int intSize = (int) size;
		ByteBuffer src = ByteBuffer.allocateDirect(intSize);
		ByteBuffer dst = ByteBuffer.allocateDirect(intSize);

		BandwidthTest test = new BandwidthTest("ByteBuffer.switchPut", (bytes) -> {
			// Both positions go back to 0 so every run copies the full size; without this, after
			// the first run src has nothing remaining and put copies nothing.
			src.rewind();
			dst.rewind();
			dst.put(src);
		}, size, TEST_DURATION_NS);
		test.run();

		return test;
	}

	public static BandwidthTest testDirectBufferPut(long size) {
		if (size > Integer.MAX_VALUE)
			return null;

		int intSize = (int) size;
		ByteBuffer src = ByteBuffer.allocateDirect(intSize);
		ByteBuffer dst = ByteBuffer.allocateDirect(intSize);

		BandwidthTest test = new BandwidthTest("ByteBuffer.put", (bytes) -> {
			src.rewind();
			dst.rewind();
			dst.put(src);
		}, size, TEST_DURATION_NS);
		test.run();

		return test;
	}

	public static BandwidthTest testDirectBufferAllocate(long size) {
		if (size > Integer.MAX_VALUE)
			return null;

		BandwidthTest bwt = new BandwidthTest("ByteBuffer.allocateDirect",
				(bytes) -> preventOptimization = ByteBuffer.allocateDirect((int) (long) bytes), size, TEST_DURATION_NS);
		bwt.run();
		return bwt;
	}

	public static BandwidthTest testHeapBufferAllocate(long size) {
		if (size > Integer.MAX_VALUE)
			return null;

		BandwidthTest bwt = new BandwidthTest("ByteBuffer.allocate",
				(bytes) -> preventOptimization = ByteBuffer.allocate((int) (long) bytes), size, TEST_DURATION_NS);
		bwt.run();
		return bwt;
	}
	public static BandwidthTest testHeapBufferAllocatorAllocate(long size) {
		if (size > Integer.MAX_VALUE)
			return null;

		BandwidthTest bwt = new BandwidthTest("allocateUninitializedHeapBuffer",
				(bytes) -> preventOptimization = MembandBoost.allocateUninitializedHeapBuffer((int) (long) bytes), size, TEST_DURATION_NS);
		bwt.run();
		return bwt;
	}
	public static BandwidthTest testHeapBufferAllocatorAllocateBuffered(long size) {
		if (size > Integer.MAX_VALUE)
			return null;

		BandwidthTest bwt = new BandwidthTest("allocateUninitializedHeapBufferBlocked",
				(bytes) -> preventOptimization = MembandBoost.allocateUninitializedHeapBufferBlocked((int) (long) bytes), size, TEST_DURATION_NS);
		bwt.run();
		return bwt;
	}

	private static void runFullBenchmark() {
		List<Long> sizes = new ArrayList<>();
		long maxsize = 256 * 1024;
		// Each step grows the size by half, rounded up: 1, 2, 3, 5, 8, 12, 18, 27, 41, and so on,
		// ending at the last value at or below 262,144.
		for (long size = 1; size <= maxsize; size = (long) (size + Math.ceil(size / 2.0))) {
			sizes.add(size);
		}
		List<BandwidthTest> allResults = new ArrayList<>();
		for (long size : sizes) {
			System.out.printf("Testing size: %s bytes%n", MemoryBenchmarkReporter.formatSize(size));
			
			allResults.add(testSwitchCopy(size));
			allResults.add(testArrayCopy(size));
			allResults.add(testDirectBufferPut(size));
			allResults.add(testDirectBufferAllocate(size));
			allResults.add(testHeapBufferAllocate(size));
			allResults.add(testHeapBufferAllocatorAllocate(size));
			allResults.add(testHeapBufferAllocatorAllocateBuffered(size));
			// From 1 << 24 bytes (16 MiB) up, a GC request and a 100 ms pause come before the next
			// size.
			if (size >= 1 << 24) {
				System.gc();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that catching InterruptedException cleared.
					Thread.currentThread().interrupt();
				}
			}
		}
		// Every size yields seven results, in the same order as the calls above, for the reporter
		// to match against sizes.
		MemoryBenchmarkReporter.printReport(allResults, sizes, "MEMORY BANDWIDTH BENCHMARK RESULTS");
		MemoryBenchmarkReporter.printCSVReport(allResults, sizes, "memory_benchmark.csv");
	}

	public static void benchmark() {
		CodePerformanceTester.calibrate();
		System.out.println("Starting Memory Bandwidth Benchmark...");
        System.out.println("Each test will run for 2 seconds");
        System.out.println("This may take several minutes to complete...");
        
        try {
            runFullBenchmark();
        } catch(OutOfMemoryError e) {
        	e.printStackTrace();
            System.err.println("Out of memory error occurred. Some large size tests were skipped.");
        } catch(Exception e) {
            e.printStackTrace();
			System.err.println("Benchmark failed!");
            e.printStackTrace();
        }
	}
	public static void main(String[] args) {
		benchmark();
	}
}

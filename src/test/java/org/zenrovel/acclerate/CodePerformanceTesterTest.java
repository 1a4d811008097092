package org.zenrovel.acclerate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.zenrovel.membandboost.BandwidthTest;

class CodePerformanceTesterTest {
	@Test
	void runsForItsTimeAndCalibrateSubtractsTheEmptyLoop() {
		AtomicLong calls = new AtomicLong();
		CodePerformanceTester cpt = new CodePerformanceTester("sleep", () -> {
			calls.incrementAndGet();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, 100000000L);
		cpt.run();
		assertEquals(calls.get(), cpt.getRunCounter());
		assertTrue(cpt.getTestTimeUsed() >= 100000000L);
		assertTrue(cpt.getTimePerRun() >= 10000000L && cpt.getTimePerRun() < 50000000L, "" + cpt.getTimePerRun());
		// Whole runs per second: 10 runs in 110000000 ns gives 10 * 1000000000 / 110000000 = 90.
		assertEquals(cpt.getRunCounter() * 1000000000L / cpt.getTestTimeUsed(), cpt.getRunSpeedPerSecond());

		BandwidthTest bwt = new BandwidthTest("bytes", (size) -> {}, 4096, 10000000L);
		bwt.run();
		// Bandwidth is runs per second times the 4096 bytes each run handles.
		assertEquals(bwt.getRunSpeedPerSecond() * 4096.0, bwt.getBandwidthBytes());

		// last, as every later run in this JVM subtracts the calibrated empty loop; without it a run
		// never uses less than its test time, while a cold loop may still cost more than calibrated
		CodePerformanceTester.calibrate();
		CodePerformanceTester empty = new CodePerformanceTester("Empty", () -> {}, 100000000L);
		empty.run();
		assertTrue(empty.getTestTimeUsed() < 100000000L, "" + empty.getTestTimeUsed());
	}
}

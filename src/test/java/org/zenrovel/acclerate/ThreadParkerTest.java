package org.zenrovel.acclerate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.zenrovel.acclerate.Test.ThreadParker;

@Timeout(10)
class ThreadParkerTest {
	@Test
	void earlyUnparkIsNotLostAndIsUsedOnce() {
		ThreadParker tp = new ThreadParker();
		tp.unpark();
		tp.park();
		long start = System.nanoTime();
		tp.parkNanos(50000000L);
		assertTrue(System.nanoTime() - start >= 50000000L);
	}

	@Test
	void unparkWakesTheParkedThread() throws InterruptedException {
		ThreadParker tp = new ThreadParker();
		Thread t = new Thread(tp::park);
		t.start();
		while(t.getState() != Thread.State.WAITING) {
			Thread.onSpinWait();
		}
		tp.unpark();
		t.join(5000);
		assertFalse(t.isAlive());
	}
}

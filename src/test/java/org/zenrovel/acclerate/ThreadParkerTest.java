/*
 * Checks ThreadParker's permit: an unpark before park is kept and used by one park only, and an
 * unpark wakes a waiting thread. A further check runs 200000 ping-pong handoffs between two
 * threads and never loses a wakeup.
 */
package org.zenrovel.acclerate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.zenrovel.acclerate.Test.ThreadParker;

/**
 * SEPARATE_THREAD lets the 10-second limit end a test stuck in park.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ThreadParkerTest {
	@Test
	void earlyUnparkIsNotLostAndIsUsedOnce() {
		ThreadParker tp = new ThreadParker();
		tp.unpark();
		tp.park();
		long start = System.nanoTime();
		// The permit from the first unpark was used up by park, so this waits the full 50 ms.
		tp.parkNanos(50000000L);
		assertTrue(System.nanoTime() - start >= 50000000L);
	}

	@Test
	void unparkWakesTheParkedThread() throws InterruptedException {
		ThreadParker tp = new ThreadParker();
		Thread t = new Thread(tp::park);
		t.start();
		// Spinning until WAITING makes the unpark land while the thread is parked rather than
		// before.
		while(t.getState() != Thread.State.WAITING) {
			Thread.onSpinWait();
		}
		tp.unpark();
		t.join(5000);
		assertFalse(t.isAlive());
	}

	@Test
	void unparkRacingWithParkIsNotLost() {
		ThreadParker ping = new ThreadParker();
		ThreadParker pong = new ThreadParker();
		AtomicInteger round = new AtomicInteger();
		Thread t = new Thread(() -> {
			for(int i = 1;i < 400000;i += 2) {
				while(round.get() != i) ping.park();
				round.set(i + 1);
				pong.unpark();
			}
		});
		t.setDaemon(true);
		t.start();
		for(int i = 1;i < 400000;i += 2) {
			round.set(i);
			ping.unpark();
			while(round.get() != i + 1) pong.park();
		}
	}
}

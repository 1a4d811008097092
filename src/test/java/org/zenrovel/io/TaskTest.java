/*
 * Checks that Task.waitfortask blocks until runTask has finished on another thread, whether
 * runTask returns after a 100 ms sleep or throws. The timeouts turn a missed wakeup into a
 * failure.
 */
package org.zenrovel.io;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class TaskTest {
	@Test
	@Timeout(10)
	void waitfortaskReturnsOnceRunTaskHasFinished() {
		AtomicBoolean done = new AtomicBoolean();
		Task task = new Task() {
			@Override
			protected void runTask() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				done.set(true);
			}
		};
		new Thread(task).start();
		task.waitfortask();
		assertTrue(done.get());
	}

	@Test
	@Timeout(10)
	void waitfortaskReturnsWhenRunTaskThrows() {
		Task task = new Task() {
			@Override
			protected void runTask() {
				throw new IllegalStateException();
			}
		};
		Thread t = new Thread(task);
		// The empty handler keeps the expected IllegalStateException from being printed by the
		// thread.
		t.setUncaughtExceptionHandler((thread, e) -> {});
		t.start();
		task.waitfortask();
	}
}

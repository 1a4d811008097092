package org.zenrovel.io;

/**
 * Runnable that records when it finishes so other threads can block until runTask returns.
 */
public abstract class Task implements Runnable {
	private volatile boolean begin = false;
	private volatile boolean end = false;
	private volatile Object lock = new Object();
	@Override
	public void run() {
		begin = true;
		try {
			runTask();
		} finally {
			end = true;
		}
		// The notify is skipped if the lock object is null or runTask threw; the waiters' timed
		// wait still sees end.
		if(lock == null)return;
		synchronized(lock) {
			lock.notifyAll();
		}
	}
	public void waitfortask() {
		synchronized(lock) {
			try {
				while(!end) {
					// A 1 ms timed wait re-checks end, so a notify that was missed still cannot
					// hang the waiter for long.
					lock.wait(1);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	protected abstract void runTask();
}

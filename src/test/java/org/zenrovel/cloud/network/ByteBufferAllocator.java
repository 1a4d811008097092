package org.zenrovel.cloud.network;

import java.nio.ByteBuffer;

/**
 * Test stand-in for the host program's class that KNEAcclerateTransformer rewrites; only the
 * rewritten allocateHeap is meant to run.
 */
public class ByteBufferAllocator {
	public ByteBuffer allocateHeap(int capacity) {
		// A call reaching this line means the rewrite did not take effect.
		throw new UnsupportedOperationException("not rewritten");
	}
}

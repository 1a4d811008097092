/*
 * Allocates heap ByteBuffers and byte arrays in zero-filled and uninitialized forms, either fresh
 * on each call or sliced from a per-thread ByteArrayAllocator with 16 KiB blocks.
 */
package org.zenrovel.membandboost;

import java.nio.ByteBuffer;

import org.zenrovel.acclerate.FastLib;

public class MembandBoost {
	/**
	 * One allocator per thread keeps its unsynchronized pos on a single thread; the slices it
	 * returns share a backing block, so array() exposes the whole block and arrayOffset is the
	 * slice start.
	 */
	private static ThreadLocal<ByteArrayAllocator> uninitLocal = ThreadLocal.withInitial(() -> new ByteArrayAllocator(16 * 1024, true));
	public static ByteBuffer allocateUninitializedHeapBufferBlocked(final int intSize) {
		return uninitLocal.get().allocateByteBuffer(intSize);
	}
	public static ByteBuffer allocateUninitializedHeapBuffer(final int intSize) {
		return ByteBuffer.wrap(allocateUninitializedArray(intSize));
	}
	private static ThreadLocal<ByteArrayAllocator> localAllocator = ThreadLocal.withInitial(() -> new ByteArrayAllocator(16 * 1024, false));
	public static ByteBuffer allocateHeapBufferBlocked(final int intSize) {
		return localAllocator.get().allocateByteBuffer(intSize);
	}
	public static ByteBuffer allocateHeapBuffer(final int intSize) {
		return ByteBuffer.wrap(allocateArray(intSize));
	}
	public static byte[] allocateUninitializedArray(final int capacity) {
		return FastLib.allocateUninitializedArray(capacity);
	}
	public static byte[] allocateArray(int capacity) {
		return new byte[capacity];
	}
}

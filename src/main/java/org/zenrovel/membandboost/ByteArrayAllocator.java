/*
 * Hands out ByteBuffer slices carved one after another from a shared byte-array block, starting a
 * fresh block when a request does not fit. Requests larger than a block get their own array, and
 * blocks are either zero-filled or uninitialized through FastLib. pos has no synchronization, so
 * one allocator must stay on one thread.
 */
package org.zenrovel.membandboost;

import java.nio.ByteBuffer;

import org.zenrovel.acclerate.FastLib;

class ByteArrayAllocator {
	private boolean uninit;
	private byte[] segment;
	private ByteBuffer wrap;
	private int pos = 0;
	private int blockSize;
	public ByteArrayAllocator(int blocksize) {
		this(blocksize, false);
	}
	public boolean isUninit() {
		return uninit;
	}
	public int getBlockSize() {
		return blockSize;
	}
	public ByteArrayAllocator(int blocksize, boolean uninit) {
		this.uninit = uninit;
		this.blockSize = blocksize;
		allocateNew(blocksize);
	}
	private void allocateNew(final int size) {
		segment = allocate0(size);
		wrap = ByteBuffer.wrap(segment);
		pos = 0;
	}
	private byte[] allocate0(int length) {
		if(uninit) {
			return FastLib.allocateUninitializedArray(length);
		}else {
			return new byte[length];
		}
	}
	private int allocatePos(final int byteSize) {
		int opos = pos;
		int newpos = opos + byteSize;
		// The rest of the full block is abandoned: with a 16384-byte block, pos 16000 and a
		// 1000-byte request, a new block starts, the slice begins at 0 and pos becomes 1000.
		if(newpos > blockSize) {
			allocateNew(blockSize);
			opos = pos;
			newpos = opos + byteSize;
		}
		pos = newpos;
		return opos;
	}
	public ByteBuffer allocateByteBuffer(final int cap) {
		// Larger than a block cannot fit even in a fresh one, so it gets a standalone array and
		// pos is unchanged.
		if(cap > blockSize) {
			return ByteBuffer.wrap(allocate0(cap));
		}
		final int pos = allocatePos(cap);
		return wrap.slice(pos, cap);
	}
}

package org.zenrovel.acclerate;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out slices of a shared block. When the current block lacks room, a new one is allocated;
 * an old block stays alive while slices of it are reachable.
 */
public class BufferedArena implements Arena {
	
	private long blockSize = 1048576;
	private AtomicLong offset = new AtomicLong();
	private MemorySegment buffer;
	public long getBlockSize() {
		return blockSize;
	}

	/**
	 * Changing the size discards the current block and restarts at offset 0.
	 */
	public void setBlockSize(long blockSize) {
		this.blockSize = blockSize;
		buffer = Arena.ofAuto().allocate(blockSize);
		offset.set(0);
	}

	public BufferedArena(long blockSize){
		this.blockSize = blockSize;
		buffer = Arena.ofAuto().allocate(blockSize);
		offset.set(0);
	}
	
	/**
	 * No block is allocated here. The first allocate creates one of the default 1 MiB size.
	 */
	public BufferedArena() {
		
	}
	

	@Override
	public MemorySegment allocate(long byteSize, long byteAlignment) {
		// A single request must fit inside one block.
		if(byteSize > blockSize) {
			throw new IndexOutOfBoundsException("byteSize can't large than buffer block");
		}
		
		// the padding that brings the next slice's address to a multiple of byteAlignment
		long pad = buffer == null ? 0 : -(buffer.address() + offset.get()) & (byteAlignment - 1);
		// start a new block when none exists yet or the current one is exhausted
		if(buffer == null || buffer.byteSize() - offset.get() - pad < byteSize) {
			buffer = Arena.ofAuto().allocate(blockSize , byteAlignment);
			offset.set(0);
			pad = 0;
		}
		// getAndAdd returns the old offset, so consecutive slices are contiguous but for padding.
		// For example, requests of 16 then 8 bytes start at 0 and 16.
		return buffer.asSlice(offset.getAndAdd(pad + byteSize) + pad,byteSize);
	}

	public MemorySegment.Scope scope() {
		return Arena.ofAuto().scope();
	}

	@Override
	public void close() {
		Arena.ofAuto().close();
	}
	
	public static BufferedArena ofBuffered() {
		return new BufferedArena();
	}

}

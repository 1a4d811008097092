/*
 * Checks that MembandBoost's array and buffer allocators return the asked sizes. It also checks
 * that ByteArrayAllocator packs buffers into one shared block, opens a new block when a request
 * does not fit, and gives an oversized request its own array.
 */
package org.zenrovel.membandboost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class MembandBoostTest {
	@Test
	void allocatesBuffersAndArraysOfTheAskedSize() {
		assertEquals(10, MembandBoost.allocateArray(10).length);
		assertEquals(10, MembandBoost.allocateUninitializedArray(10).length);
		assertEquals(10, MembandBoost.allocateHeapBuffer(10).capacity());
		assertEquals(10, MembandBoost.allocateUninitializedHeapBuffer(10).capacity());
		assertEquals(0, MembandBoost.allocateHeapBuffer(10).get(9));
		ByteBuffer blocked = MembandBoost.allocateUninitializedHeapBufferBlocked(10);
		assertEquals(10, blocked.capacity());
		// The 10-byte blocked buffer is a view of a 16 KB shared array.
		assertEquals(16 * 1024, blocked.array().length);
	}

	@Test
	void blockedSlicesShareABlockUntilOneDoesNotFit() {
		ByteArrayAllocator allocator = new ByteArrayAllocator(100);
		ByteBuffer a = allocator.allocateByteBuffer(60);
		ByteBuffer b = allocator.allocateByteBuffer(40);
		assertSame(a.array(), b.array());
		assertEquals(60, b.arrayOffset());
		a.put(59, (byte) 1);
		// Writing a's last byte leaves b's first byte at 0, so the slices share the array without
		// overlapping.
		assertEquals(0, b.get(0));

		ByteBuffer c = allocator.allocateByteBuffer(1);
		assertNotSame(a.array(), c.array());
		// With 60 + 40 of the 100-byte block used, a 1-byte request opens a new block at offset 0.
		assertEquals(0, c.arrayOffset());

		ByteBuffer large = allocator.allocateByteBuffer(101);
		assertEquals(101, large.array().length);
		// The 101-byte array stands apart, so the current block is untouched and the next byte
		// follows c at offset 1.
		assertEquals(1, allocator.allocateByteBuffer(1).arrayOffset());
	}
}

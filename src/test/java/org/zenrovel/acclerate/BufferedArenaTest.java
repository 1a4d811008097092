/*
 * Checks that BufferedArena hands out back-to-back slices from one block and moves to a new block
 * when a request does not fit in what is left. It also checks that a request larger than a block
 * throws IndexOutOfBoundsException, while one exactly a block long succeeds.
 */
package org.zenrovel.acclerate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

import org.junit.jupiter.api.Test;

class BufferedArenaTest {
	@Test
	void slicesAreContiguousUntilTheBlockIsUsedUp() {
		Arena arena = BufferedArena.ofBuffered();
		MemorySegment first = arena.allocate(16);
		MemorySegment second = arena.allocate(8);
		assertEquals(16, second.address() - first.address());
		assertEquals(8, second.byteSize());

		BufferedArena small = new BufferedArena(32);
		MemorySegment a = small.allocate(20);
		MemorySegment b = small.allocate(12);
		assertEquals(20, b.address() - a.address());
		// With 20 + 12 of the 32 bytes taken, even 1 byte cannot follow b, so c opens a new block
		// and the next 4 bytes sit right after c.
		MemorySegment c = small.allocate(1);
		assertNotEquals(b.address() + 12, c.address());
		assertEquals(c.address() + 1, small.allocate(4).address());
		// Asking for alignment 8 yields an address that is a multiple of 8.
		assertEquals(0, small.allocate(8, 8).address() % 8);
	}

	@Test
	void requestLargerThanABlockIsRefused() {
		BufferedArena arena = new BufferedArena(64);
		assertThrows(IndexOutOfBoundsException.class, () -> arena.allocate(65));
		assertEquals(64, arena.allocate(64).byteSize());
	}
}

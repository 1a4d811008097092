/*
 * Checks FastLib's copies against hand-written arrays and System.arraycopy. The copies cover array
 * to array, arrays to and from direct or heap buffers at absolute indexes, a large int array, an
 * overlapping shift within one array, each length from 0 to 12, and raw copyMemory between array
 * offsets and a native address.
 */
package org.zenrovel.acclerate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import jdk.internal.misc.Unsafe;

class FastLibTest {
	private static final byte[] SRC = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

	@Test
	void arraycopyPairsOfArraysAndBuffers() {
		byte[] dest = new byte[12];
		FastLib.arraycopy(SRC, 2, dest, 1, 4);
		assertArrayEquals(new byte[] {0, 3, 4, 5, 6, 0, 0, 0, 0, 0, 0, 0}, dest);

		// a buffer's index is absolute, whatever its position
		ByteBuffer direct = ByteBuffer.allocateDirect(12).position(5);
		FastLib.arraycopy(SRC, 0, direct, 0, 12);
		ByteBuffer other = ByteBuffer.allocateDirect(12);
		// direct holds SRC from index 0, so 6 bytes from index 3 are the values 4 to 9, landing in
		// other from index 1, as back shows.
		FastLib.arraycopy(direct, 3, other, 1, 6);
		byte[] back = new byte[12];
		FastLib.arraycopy(other, 0, back, 0, 12);
		assertArrayEquals(new byte[] {0, 4, 5, 6, 7, 8, 9, 0, 0, 0, 0, 0}, back);

		// a heap buffer is copied through its backing array and array offset
		ByteBuffer heap = ByteBuffer.allocate(12).slice(2, 8);
		FastLib.arraycopy(SRC, 0, heap, 1, 3);
		// The slice starts at backing index 2, so buffer index 1 is array index 3, where 1, 2, 3
		// appear.
		assertArrayEquals(new byte[] {0, 0, 0, 1, 2, 3, 0, 0, 0, 0, 0, 0}, heap.array());
	}

	@Test
	void arraycopyOtherArraysSplitOverThePool() {
		int[] src = IntStream.range(0, 5003).toArray();
		int[] dest = new int[5010];
		// 5002 ints from src[1] fill dest[3] to dest[5004]; the zeros at dest[2] and dest[5005]
		// show the copy neither starts early nor runs past its end.
		FastLib.arraycopy(src, 1, dest, 3, 5002);
		assertEquals(0, dest[2]);
		for(int i = 0;i < 5002;i++) {
			assertEquals(i + 1, dest[i + 3]);
		}
		assertEquals(0, dest[5005]);

		// a shift within one array copies as System.arraycopy does
		int[] shifted = src.clone();
		FastLib.arraycopy(shifted, 0, shifted, 100, 4000);
		System.arraycopy(src, 0, src, 100, 4000);
		assertArrayEquals(src, shifted);

		// the pool's threads don't keep the JVM up
		assertTrue(Thread.getAllStackTraces().keySet().stream().allMatch(t -> t.isDaemon() || t == Thread.currentThread()));
	}

	@Test
	void switchArraycopyEachLength() {
		for(int len = 0;len <= 12;len++) {
			byte[] dest = new byte[14];
			FastLib.switchArraycopy(SRC, 0, dest, 1, len);
			byte[] expected = new byte[14];
			System.arraycopy(SRC, 0, expected, 1, len);
			assertArrayEquals(expected, dest, "length " + len);
		}
	}

	@Test
	void copyMemoryBetweenArraysAndAddresses() {
		// copyMemory takes byte offsets, so a position is the array's base offset plus the index;
		// base + 1 is SRC[1], which holds 2.
		long base = Unsafe.getUnsafe().arrayBaseOffset(byte[].class);
		byte[] dest = new byte[8];
		FastLib.copyMemory(SRC, base + 1, dest, base + 3, 4);
		assertArrayEquals(new byte[] {0, 0, 0, 2, 3, 4, 5, 0}, dest);

		ByteBuffer direct = ByteBuffer.allocateDirect(8);
		// With null as the destination object, the offset is the direct buffer's native address;
		// base + 4 starts at SRC[4], which holds 5.
		FastLib.copyMemory(SRC, base + 4, null, MemorySegment.ofBuffer(direct).address(), 8);
		byte[] back = new byte[8];
		direct.get(back);
		assertArrayEquals(new byte[] {5, 6, 7, 8, 9, 10, 11, 12}, back);
	}
}

/*
 * Round-trips bytes through AddOutputStream and AddInputStream: the writer emits each byte minus
 * the previous one modulo 256, and the reader adds them back into a running sum.
 */
package org.zenrovel.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class DeltaStreamTest {
	@Test
	void encodesDifferencesAndDecodesTheRunningSum() throws IOException {
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		AddOutputStream out = new AddOutputStream(encoded);
		out.write(5);
		out.write(8);
		out.write(new byte[][] {{6}, {}, {(byte) 200, 0}});
		out.close();
		// 5, then 8-5=3, 6-8=-2 as 254, 200-6=194 and 0-200=-200 as 56; the empty inner array
		// writes nothing.
		assertArrayEquals(new byte[] {5, 3, (byte) 254, (byte) 194, 56}, encoded.toByteArray());

		AddInputStream in = new AddInputStream(new ByteArrayInputStream(encoded.toByteArray()));
		assertEquals(5, in.read());
		byte[][] decoded = {{0, 0}, {0, 0}};
		in.read(decoded);
		assertArrayEquals(new byte[][] {{8, 6}, {(byte) 200, 0}}, decoded);
		assertEquals(-1, in.read());
	}
}

/*
 * Decodes a stream of byte differences by adding each byte read to a running byte sum that starts
 * at 0, wrapping modulo 256, which undoes AddOutputStream: 10, 5, 253 read back as 10, 15, 12.
 */
package org.zenrovel.io;

import java.io.IOException;
import java.io.InputStream;

public final class AddInputStream extends InputStream {
	volatile byte out = 0;
	private InputStream in;

	@Override
	public int read() throws IOException {
		int read = in.read();
		if (read == -1)
			return -1;
		out += (byte) read;
		return out & 0xFF;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	public AddInputStream(InputStream in) {
		this.in = in;
	}

	public void read(byte[][] buffers) throws IOException {
		for (int y = 0; y < buffers.length; y++) {
			byte[] tmp = buffers[y];
			for (int x = 0; x < tmp.length; x++) {
				tmp[x] = (byte) this.read();
			}
		}
	}
}

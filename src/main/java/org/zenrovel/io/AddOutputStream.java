/*
 * Delta-encodes bytes: each write sends the difference from the previously written byte modulo
 * 256, starting from 0, so 10, 15, 12 go out as 10, 5, 253.
 */
package org.zenrovel.io;

import java.io.IOException;
import java.io.OutputStream;

public class AddOutputStream extends OutputStream {
	volatile byte out = 0;
	private OutputStream o;

	@Override
	public void close() throws IOException {
		o.close();
	}

	@Override
	public void flush() throws IOException {
		o.flush();
	}

	public AddOutputStream(OutputStream o) {
		this.o = o;
	}

	@Override
	public void write(int b) throws IOException {
		o.write(((byte) b - out) & 0xFF);
		out = (byte) b;
	}

	public void write(byte[][] buffers) throws IOException {
		for (int y = 0; y < buffers.length; y++) {
			final byte[] tmp = buffers[y];
			for (int x = 0; x < tmp.length; x++) {
				this.write(tmp[x] & 0xFF);
			}
		}
	}
}

package com.welvitro.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands a stream to code that may close it, while the owner decides when it is closed: close()
 * only flushes.
 */
public class IgnoreCloseOutputStream extends FilterOutputStream {
	public IgnoreCloseOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		flush();
	}
}

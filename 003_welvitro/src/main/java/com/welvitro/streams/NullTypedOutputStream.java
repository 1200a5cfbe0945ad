package com.welvitro.streams;

import java.io.IOException;

/**
 * Discards everything written to it and reports every write as accepted.
 */
public class NullTypedOutputStream<T> implements ITypedOutputStream<T> {
	@Override
	public void close() throws IOException {
		return;		// Silently accept close request
	}

	@Override
	public boolean write(T obj) throws IOException {
		return true;	// Continuously feed objects into the bit bucket
	}
}

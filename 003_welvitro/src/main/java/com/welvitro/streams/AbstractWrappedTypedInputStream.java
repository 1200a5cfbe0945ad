package com.welvitro.streams;

import java.io.IOException;

/**
 * A stream that reads from and closes an inner stream.
 */
public abstract class AbstractWrappedTypedInputStream<E> implements ITypedInputStream<E> {
	private final ITypedInputStream<E> inner;

	protected AbstractWrappedTypedInputStream(ITypedInputStream<E> inner) {
		this.inner = inner;
	}

	@Override
	public E read() throws IOException {
		return inner.read();
	}

	@Override
	public void close() throws IOException {
		inner.close();
	}
}

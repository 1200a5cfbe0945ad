/*
 * A typed stream that holds nothing: every read returns null.
 */
package com.welvitro.streams;

public class EmptyTypedInputStream<E> implements ITypedInputStream<E> {
	@Override
	public void close() {}

	@Override
	public E read() {
		return null;
	}
}

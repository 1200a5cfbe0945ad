/*
 * Accepts every object with true and ignores the close notice.
 */
package com.welvitro.streams;

public class NullStreamVisitor<E> implements IStreamVisitor<E> {
	@Override
	public boolean accept(E obj) {
		return true;
	}

	@Override
	public void acceptClosed(boolean wasAborted) {}
}

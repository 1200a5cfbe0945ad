package com.welvitro.streams;

/**
 * Is handed each object of a stream; accept() returns false to stop the stream early.
 */
public interface IStreamVisitor<E> {
	boolean accept(E obj);

	void acceptClosed(boolean wasAborted);
}

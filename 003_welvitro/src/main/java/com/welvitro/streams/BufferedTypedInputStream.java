/*
 * Wraps a typed stream with push-back and look-ahead. Buffered items sit in a list used as a stack
 * whose last entry is read next. read drains that stack before falling through to the wrapped
 * stream, and peek reads ahead into the bottom of the stack.
 */
package com.welvitro.streams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BufferedTypedInputStream<E> extends AbstractWrappedTypedInputStream<E> {
	private final ArrayList<E> stack;

	/**
	 * An instance that is already buffered is returned as is, so wrapping twice shares one stack.
	 */
	public static <E> BufferedTypedInputStream<E> createBuffered(ITypedInputStream<E> inner) {
		return (inner instanceof BufferedTypedInputStream<?>
				? (BufferedTypedInputStream<E>)inner
				: new BufferedTypedInputStream<E>(inner));
	}

	private BufferedTypedInputStream(ITypedInputStream<E> inner) {
		super(inner);
		stack = new ArrayList<E>();
	}

	@Override
	public E read() throws IOException {
		if (!stack.isEmpty()) {
			return stack.remove(stack.size() - 1);
		} else {
			return super.read();
		}
	}

	public boolean isAtEnd() throws IOException {
		return stack.isEmpty() && (peek() == null);
	}

	public void pushBack(E obj) {
		stack.add(obj);
	}

	public void pushBack(E... objList) {
		// Pushed from last to first, so objList[0] ends on top and is read first.
		for (int k = objList.length; k-->0;) {
			pushBack(objList[k]);
		}
	}

	public void pushBack(List<E> objList) {
		for (int k = objList.size(); k-->0;) {
			pushBack(objList.get(k));
		}
	}

	public E peek() throws IOException {
		return peek(1);
	}

	public E peek(int depth) throws IOException {
		if (depth <= 0) {
			throw new IllegalArgumentException("depth must be positive; got: " + depth);
		}
		int stackSize = stack.size();
		// Reads only what the stack lacks and inserts each item at index 0 to keep read order;
		// with one item buffered, peek(3) reads two items and returns get(0).
		for (int additional = depth - stackSize; additional-->0;) {
			E obj = super.read();
			if (obj == null) {
				return null;	// Could not read from inner stream enough to reach requested depth
			}
			stack.add(0, obj);
			++stackSize;
		}
		return stack.get(stackSize - depth);
	}
}

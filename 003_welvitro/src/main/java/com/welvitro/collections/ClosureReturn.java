package com.welvitro.collections;

/**
 * A holder that an inner class can set and its enclosing method read afterwards.
 */
public class ClosureReturn<T> {
	private T value;

	public ClosureReturn() {
	}

	public ClosureReturn(T value) {
		this.value = value;
	}

	public static <T> ClosureReturn<T> create() {
		return new ClosureReturn<T>();
	}

	public static <T> ClosureReturn<T> create(T value) {
		return new ClosureReturn<T>(value);
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}

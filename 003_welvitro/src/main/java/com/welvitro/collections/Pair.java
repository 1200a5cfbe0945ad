package com.welvitro.collections;

import com.welvitro.annotations.Immutable;

/**
 * Two values held together; equal when both values are equal, so a pair can be a map key.
 */
@Immutable
public class Pair<A, B> {
	private final A a;
	private final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public static <A, B> Pair<A, B> of(A a, B b) {
		return new Pair<A, B>(a, b);
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}

	/** Same as {@link #getA()}. */
	public A getKey() {
		return a;
	}

	/** Same as {@link #getB()}. */
	public B getValue() {
		return b;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Pair<?, ?>)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return java.util.Objects.equals(a, other.a) && java.util.Objects.equals(b, other.b);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(a, b);
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ")";
	}
}

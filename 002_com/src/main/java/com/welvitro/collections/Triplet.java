/*
 * Holds three values as a pair of the first value and a pair of the other two; the getters unwrap
 * that nesting, and equality and hashing defer to the outer pair.
 */
package com.welvitro.collections;

import com.welvitro.annotations.Immutable;

/*
 * An immutable structure to hold three heterogeneous data elements.
 */
@Immutable
public final class Triplet<A,B,C> {
    public static final Triplet[] EMPTY_ARRAY = new Triplet[0];

    private final Pair<A, Pair<B,C>> data;

    public static <A,B,C> Triplet<A,B,C> of(A a, B b, C c) {
        return new Triplet(a, b, c);
    }
    
    public Triplet(A a, B b, C c) {
        this.data = Pair.of(a, Pair.of(b, c));
    }
    
    public A getA() { return data.getA(); }
    public B getB() { return data.getB().getA(); }
    public C getC() { return data.getB().getB(); }
    
    public boolean equals(Object _that) {
        if (!(_that instanceof Triplet)) { return false; }
        Triplet<?,?,?> that = (Triplet<?,?,?>)_that;
        // Two triplets are equal exactly when their nested pairs are equal, so equality follows
        // Pair's rules.
        return this.data.equals(that.data);
    }
    
    public int hashCode() {
        return data.hashCode();
    }

    public String toString() {
        return "[" +
            getA() + ',' + getB() + ',' + getC()
            + ']';
    }
}

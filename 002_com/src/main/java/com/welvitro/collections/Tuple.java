/*
 * Fixed-length, array-backed sequence whose slots can be replaced through set but whose length
 * never changes; equality, hashing and printing are element-wise over the backing array.
 */
package com.welvitro.collections;

import java.util.Arrays;
import java.util.Iterator;

public final class Tuple<E> implements Iterable<E>, Cloneable {
    private final E[] data;

    public Tuple(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("'size' must not be negative; given: "+size);
        }
        @SuppressWarnings("unchecked")
        E[] data = (E[])new Object[size];
        this.data = data;
    }

    public Tuple(E... data) {
        // Copies the array so later changes to the caller's array don't reach this tuple.
        this.data = data.clone();
    }

    public Tuple<E> clone() {
        // The constructor copies the array, so the clone gets its own slots.
        return new Tuple<E>(this.data);
    }

    public int size() { return data.length; }

    public Iterator<E> iterator() { 
        // The iterator from Arrays.asList rejects remove.
        return Arrays.asList(data).iterator();
    }

    public E get(int idx) { rangeCheck(idx); return data[idx]; }

    public void set(int idx, E el) { rangeCheck(idx); data[idx] = el; }

    public int hashCode() {
        return Arrays.hashCode(data);
    }

    public boolean equals(Object x) {
        if (x instanceof Tuple<?>) {
            return Arrays.equals(data, ((Tuple<?>) x).data);
        } else {
            return false;
        }
    }

    public String toString() {
        return Arrays.toString(data);
    }

    private void rangeCheck(int idx) {
        if (idx < 0 || idx >= data.length) {
            // For an empty tuple the message shows the range as [0,-1].
            throw new IndexOutOfBoundsException("idx must be within [0,"+(data.length-1)+"]; had: "+idx);
        }
    }
    
    public static <E> Tuple<E> of(E... elements) {
        return new Tuple<E>(elements);
    }
}

/*
 * Source of a value of type T, read through get.
 */
package com.welvitro.func;

public interface Promise<T> {
    T get();
}

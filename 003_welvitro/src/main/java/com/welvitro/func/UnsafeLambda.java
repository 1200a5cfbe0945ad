package com.welvitro.func;

/**
 * A function of one argument that may throw the checked exception E.
 */
public interface UnsafeLambda<R, A, E extends Exception> {
    R f(A arg) throws E;
}

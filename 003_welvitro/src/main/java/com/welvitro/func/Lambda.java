/*
 * Function from A to R whose f declares no checked exceptions.
 */
package com.welvitro.func;

public interface Lambda<R, A> extends UnsafeLambda<R, A, RuntimeException> {
    R f(A arg);
}

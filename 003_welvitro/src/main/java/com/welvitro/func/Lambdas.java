/*
 * Small factories: one shared do-nothing Lambda and a Promise fixed to a single value.
 */
package com.welvitro.func;

public class Lambdas {
    private final static Lambda<Void, Object> LAMBDA_NOP = new Lambda<Void, Object>() {
        public Void f(Object arg) {
            return null;
        }
    };

    @SuppressWarnings("unchecked")
    public static <A> Lambda<Void, A> nop() {
        // One instance serves every A, because f ignores its argument and always returns null.
        return (Lambda<Void, A>) LAMBDA_NOP;
    }

    public static <T> Promise<T> always(final T v) {
        return new Promise<T>() {
            public T get() {
                return v;
            }
        };
    }
}

package com.welvitro.convert;

/**
 * A converter for the classes it says it can convert.
 */
public interface ConverterHandler<T> extends Converter<T> {
    boolean canConvert(Class<?> klass);
}

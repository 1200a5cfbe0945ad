package com.welvitro.convert;

/**
 * Turns objects into a transport form T and back.
 */
public interface Converter<T> {
    T convert(Object convertible);

    /**
     * The object of the desired type that value stands for; sourceVersion is the format version
     * of the sender.
     */
    <OT> OT deconvert(Class<OT> desiredType, Object value, int sourceVersion);
}

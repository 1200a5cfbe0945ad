/*
 * Enum of handlers for simple wrapper types, each constant naming its boxed and primitive class;
 * BYTE sends a byte as an int and narrows it back on the way in.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.welvitro.convert.ConverterHandler;

public enum SimpleTypeConverter implements ConverterHandler<Object> {
    BYTE(Byte.class, byte.class) {
        public Object convert(Object convertible) {
            return ((Byte)convertible).intValue();
        }

        @SuppressWarnings({"unchecked","rawtypes" })
        public <OT> OT deconvert(Class<OT> originalType, Object value, int sourceVersion) {
            // byteValue keeps only the low 8 bits, so an incoming 300 becomes 44.
            return (OT)(Byte.valueOf(((Integer)value).byteValue()));
        }
    };
    
    private final Class clazz;
    private final Class primitiveClazz;

    private SimpleTypeConverter(Class<?> clazz, Class<?> primitiveClazz) {
        this.clazz = clazz;
        this.primitiveClazz = primitiveClazz;
    }

    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class<?> klass) {
        // Matches both Byte and byte for the BYTE constant.
        return klass.equals(clazz) || klass.equals(primitiveClazz);
    }

    public abstract Object convert(Object convertible);
    public abstract <OT> OT deconvert(Class<OT> originalType, Object value, int sourceVersion);
    
}

/*
 * Enum of handlers for simple types. Each constant matches one boxed class and its primitive
 * class, so fields of either type are handled alike. BYTE stores a byte as an int.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.welvitro.convert.ConverterHandler;

public enum SimpleTypeConverter implements ConverterHandler<Object>
{
	BYTE(Byte.class, Byte.TYPE){

		@Override
		public Object convert(final Object convertible) 
		{
			// Widening keeps the sign; for example, (byte)-1 is stored as -1.
			return ((Byte)convertible).intValue();
		}

		@Override
		public <OT> OT deconvert(final Class<OT> typeClass, final Object object, final int sourceVersion) 
		{
			// byteValue keeps only the low 8 bits, so a stored 300 comes back as 44 and 255 as -1.
			return (OT)Byte.valueOf(((Integer)object).byteValue());
		}
	};
	
	private final Class clazz;
	private final Class primitiveClazz;
	
	private SimpleTypeConverter(final Class<?> clazz, final Class<?> primitiveClazz)
	{
		this.clazz = clazz;
		this.primitiveClazz = primitiveClazz;
	}
	
	public boolean canConvert(final Class<?> klass)
	{
		return klass.equals(clazz) || klass.equals(primitiveClazz);
	}


	public abstract Object convert(final Object convertible);

	public abstract <OT> OT deconvert(final Class<OT> typeClass, final Object object, final int sourceVersion);

}

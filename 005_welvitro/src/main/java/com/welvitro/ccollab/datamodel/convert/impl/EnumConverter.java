/*
 * Converts any enum value to its constant name and back. On the way back, an unknown name resolves
 * to the constant marked @ConvertDefault, and a warning is logged. canConvert rejects any enum
 * type that has no such marked constant, so for types that passed canConvert the fallback in
 * deconvert has a value.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.welvitro.convert.ConvertDefault;
import com.welvitro.convert.ConverterHandler;

import java.lang.reflect.Field;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EnumConverter implements ConverterHandler<String>
{
	private static final Log LOG = LogFactory.getLog(EnumConverter.class);
	
	public boolean canConvert(final Class<?> klass)
	{
		if(!Enum.class.isAssignableFrom(klass))
			return false;
		// Validate.isTrue throws IllegalArgumentException instead of returning false, so an enum
		// without a default fails at lookup rather than being left to another handler.
		Validate.isTrue(getDefault((Class<? extends Enum>)klass) != null, klass.getName() + " does not have an Enum constant annotated with @" + ConvertDefault.class.getName());
		return true;
	}

	public String convert(final Object convertible) 
	{
		// Uses name() rather than toString(), so an enum's overridden toString does not change the
		// stored form.
		return ((Enum<?>)convertible).name();
	}

	public <E> E deconvert(final Class<E> typeClass, final Object string, final int sourceVersion)
	{
		final Class<Enum> type = (Class<Enum>)typeClass;
		E e;
		try
		{
			// Matching is exact and case-sensitive; for example, "red" does not match a constant
			// RED and falls back to the default.
			e = (E)Enum.valueOf(type, string.toString());
		}
		catch(IllegalArgumentException ex)
		{
			// unknown constant name: fall back to the default below
			e = null;
		}
		// Enum.valueOf never returns null, so this branch runs only after the catch above.
		if(e == null)
		{
			e = (E)getDefault(type);
			LOG.warn("Could not deconvert " + type.getName() + " value '" + string + 
			            "'.  Returning default '" + e + "'");
		}
		return e;
	}
	
	/** Returns the first found Enum constant of type E that has the @ConvertDefault annotation. */
	private static <E extends Enum<E>> E getDefault(final Class<E> typeClass)
	{
		// If several constants carry the annotation, the one returned depends on the order in
		// which getFields lists them.
		for(Field f : typeClass.getFields())
		{
			if(f.isEnumConstant() && f.isAnnotationPresent(ConvertDefault.class))
			{
				// Enum constants are static fields, so get takes null as the instance.
				try{return (E)f.get(null);}
				catch(IllegalArgumentException ex){throw new RuntimeException(ex);}
				catch(IllegalAccessException ex){throw new RuntimeException(ex);}
			}
		}
		return null;
	}
}

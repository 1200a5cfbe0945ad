package com.welvitro.beans;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

/**
 * This is the base class for CLI converters. In practice, all the converter support is used when converting CLI
 * values to an option field value.
 *
 * This class enforces that the value we're converting is a String (which is indeed true in all the cases in which it's
 * worth enabling converters).
 *
 * @see EnumConverter
 */
public abstract class StringValueConverter implements Converter {

	@Override
	public Object convert(Class type, Object rawValue) {
		// Any non-String value, including null, throws ConversionException. The target type
		// argument is ignored.
		if(!String.class.isInstance(rawValue)) {
			throw new ConversionException("Could not convert CLI value " + rawValue);
		}

		return convert((String)rawValue);
	}

	/**
	 * Subclasses receive the value already cast to String.
	 */
	public abstract Object convert(String value) throws ConversionException;
}

package com.welvitro.beans;

import org.apache.commons.beanutils.Converter;

/**
 * Call surrogate for use with BeanUtils for allowing empty values to clean up values of those fields.
 */
class NullOnEmpty implements Converter {
	/**
	 * Converter used for every value that is not the empty string.
	 */
	Converter inner;

	public NullOnEmpty(Converter inner) {
		this.inner = inner;
	}

	@Override
	public Object convert(Class type, Object value) {
		// Only the exact empty string maps to null. Whitespace and non-String values go to the
		// inner converter.
		if (value instanceof String && "".equals(value)) {
			return null;
		}
		return inner.convert(type, value);
	}
}

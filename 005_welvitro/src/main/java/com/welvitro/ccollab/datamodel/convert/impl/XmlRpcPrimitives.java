/*
 * Handles values XML-RPC carries as they are: Integer, Boolean, Double, String and Date, plus the
 * int, boolean and double primitives. Conversion returns the value unchanged, and deconversion
 * only checks that the value already fits the requested type.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.welvitro.convert.ConverterHandler;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Converts XMLRPC Primitives, such as Integers, Strings and Dates.
 */
public class XmlRpcPrimitives implements ConverterHandler<Object> {

	/**
	 * Wrapped as unmodifiable, and the builder set stays local, so subclasses reading this
	 * protected field cannot change which types are handled.
	 */
	protected static final Set<Class<?>> XMLRPC_SAFE_TYPES;
	static {
		HashSet<Class<?>> s = new HashSet<Class<?>>();
		s.add(Integer.class);
		s.add(int.class);
		s.add(Boolean.class);
		s.add(boolean.class);
		s.add(Double.class);
		s.add(double.class);
		s.add(String.class);
		s.add(Date.class);
		XMLRPC_SAFE_TYPES = Collections.unmodifiableSet(s);
	}

	public boolean canConvert(Class<?> klass) {
		return XMLRPC_SAFE_TYPES.contains(klass);
	}

	public Object convert(Object convertible) {
		return convertible;
	}

	/**
	 * A primitive target accepts its wrapper, so int.class with Integer 5 returns 5; any other
	 * mismatch, such as a Long for Integer, throws.
	 */
	public <O> O deconvert(Class<O> desiredType, Object value, int sourceVersion) {
		if (value == null)
			return null;

		Class<? extends Object> valueClass = value.getClass();
		if (desiredType.equals(valueClass)) {
			return (O) value;
		} else if (desiredType.equals(int.class) && valueClass.equals(Integer.class)) {
			return (O) value;
		} else if (desiredType.equals(boolean.class) && valueClass.equals(Boolean.class)) {
			return (O) value;
		} else if (desiredType.equals(double.class) && valueClass.equals(Double.class)) {
			return (O) value;
		} else {
			throw new RuntimeException("Can't convert " + valueClass.getName() + " into " + desiredType.getName());
		}
	}

}

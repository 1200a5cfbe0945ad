package com.welvitro.beans;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.AbstractArrayConverter;
import org.apache.commons.lang.StringUtils;

/**
 * This converter works around BeanUtils not being generic. It can create an array of any arbitrary type 
 * at runtime.
 */
public class GenericArrayConverter extends AbstractArrayConverter {

	/**
	 * Shared instance; the constructor is private.
	 */
	public static final GenericArrayConverter INSTANCE = new GenericArrayConverter();
	
	private GenericArrayConverter() {
		
	}

	@Override
	public Object convert(Class arrayType, Object value) {

		if (value == null) {
			throw new ConversionException("No value specified");
		}

		// If necessary, convert back to the array type specified
		if (arrayType == value.getClass()) {
			return value;
		}

		// Identify the component type of the returned value
		final Class componentType = arrayType.getComponentType();

		// Acquire the converter we will be using
		final Converter converter = ConvertUtils.lookup(componentType);
		// The component type needs a converter registered with ConvertUtils, or conversion fails
		// here.
		if (converter == null) {
			throw new ConversionException("No converter for type " + componentType);
		}

		// Convert source value into a String array
		List<String> values = new ArrayList<String>();
		// An array of values (as a batch file gives for a repeated element) is read like a list.
		if (value instanceof Object[]) {
			value = Arrays.asList((Object[]) value);
		}
		if (value instanceof Iterable) {
			// Each element is converted through its toString(); a null element throws
			// NullPointerException.
			for (Object singleValue : (Iterable)value) {
				values.add(singleValue.toString());
			}
		} else {
			final String valueString = value.toString();
			// An empty string yields null, while an empty Iterable yields a zero-length array.
			if (StringUtils.isEmpty(valueString)) {
				return null;
			}
			// Splits the text into elements with the BeanUtils list parser, e.g. "a,b" gives two
			// elements.
			values = parseElements(value.toString());
		}

		// Create a new array of the appropriate component type
		final Object resultArray = Array.newInstance(componentType, values.size());

		// Convert each string in the source array to the specified
		// component type, and store the result in the return array
		for (final ListIterator<String> itr = values.listIterator(); itr.hasNext(); ) {
			final String singleValue = itr.next();
			final Object singleResult = converter.convert(componentType, singleValue);
			// After next(), previousIndex() is the index of the element just read, so the array
			// keeps list order.
			Array.set(resultArray, itr.previousIndex(), singleResult);
		}

		// Return the completed array
		return resultArray;

	}
	
}

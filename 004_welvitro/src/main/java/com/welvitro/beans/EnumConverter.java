/*
 * Converts a command-line string into one constant of a given enum type, accepting either a
 * hyphenated, capitalized form of the constant's name or its exact toString text, and otherwise
 * failing with a message that lists the accepted forms.
 */
package com.welvitro.beans;

import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.lang.WordUtils;

public class EnumConverter<E extends Enum<E>> extends StringValueConverter {

	private final Class<E> enumType;
	
	private EnumConverter(Class<E> enumType) {
		this.enumType = enumType;
	}

	@Override
	public Object convert(String value) throws ConversionException {
		// The first constant that matches wins; a null value matches nothing and ends in the
		// ConversionException.
		for(final E enumInstance : enumType.getEnumConstants()) {
			if(getValue(enumInstance).equalsIgnoreCase(value)
				|| enumInstance.toString().equals(value)) {
				return enumInstance;
			}
		}
		throw new ConversionException(getConversionErrorMessage());
	}
	
	private String getConversionErrorMessage() {
		List<String> values = new ArrayList<String>(this.enumType.getEnumConstants().length);
		for(final E enumInstance : enumType.getEnumConstants()) {
			values.add('\'' + getValue(enumInstance) + '\'');
		}

		return "Expected " + Strings.joinHumanReadable(values, true);
	}
	

	/**
	 * E.g. FOO_BAR becomes FOO-BAR, then Foo-Bar, because capitalizeFully lowercases everything
	 * and capitalizes the first letter and each letter after a hyphen.
	 */
	private String getValue(E enumInstance) {
		return WordUtils.capitalizeFully(enumInstance.name().replace('_', '-'), new char[]{ '-' });
	}



	public static <E extends Enum<E>> EnumConverter<E> create(final Class<E> enumType) {
		return new EnumConverter<E>(enumType);
	}
	
	

}

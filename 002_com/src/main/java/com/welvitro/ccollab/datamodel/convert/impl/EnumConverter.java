package com.welvitro.ccollab.datamodel.convert.impl;

import com.welvitro.convert.ConvertDefault;
import com.welvitro.convert.ConverterHandler;

import java.lang.reflect.Field;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts simple Java enums to/from Strings.
 * When converting as an enum, the user should be cautious about changing enum names.
 * 
 * Annotate your new enum constant with @ConvertDefault so that the 
 * EnumConverter knows what default value to use when it gets an 
 * unexpectedly unknown value
 */
public class EnumConverter implements ConverterHandler<String> {

	private static final Log LOG = LogFactory.getLog(EnumConverter.class);

	public boolean canConvert(Class<?> klass) {
		if (!Enum.class.isAssignableFrom(klass)) {
			return false;
		}
		// An enum with no @ConvertDefault constant makes canConvert throw IllegalArgumentException
		// instead of returning false, so the missing default shows up at lookup time.
		Validate.isTrue(getDefault((Class) klass) != null, klass.getName() + " does not have an Enum constant annotated with @" + ConvertDefault.class.getName());
		return true;
	}

	public String convert(Object convertible) {
		// The constant's name is what travels, not its ordinal, so renaming a constant changes the
		// value on the wire.
		return ((Enum<?>) convertible).name();
	}

	@Override
	public <E> E deconvert(Class<E> type, Object value, int sourceVersion) {
		Class<? extends Enum> enumType = (Class<? extends Enum>)type;
		E enumValue;
		try {
			// A name with no matching constant is not an error. It falls back to the
			// @ConvertDefault constant and only logs a warning.
			enumValue = (E)Enum.valueOf(enumType, value.toString());
		} catch (IllegalArgumentException e) {
			enumValue = (E)getDefault(enumType);
			LOG.warn("Could not deconvert "+enumType.getName()+" value '"+value+"'.  Returning default '"+enumValue+"'");
		}
		return enumValue;
	}

	private static <E extends Enum<E>> E getDefault(Class<E> enumType) {
		// Enum constants are public static fields. If more than one carries @ConvertDefault, the
		// order of getFields decides which is returned, and that order is unspecified.
		for (Field field : enumType.getFields()) {
			if (field.isEnumConstant() && field.isAnnotationPresent(ConvertDefault.class)) {
				try {
					return (E) field.get(null);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return null;
	}

}

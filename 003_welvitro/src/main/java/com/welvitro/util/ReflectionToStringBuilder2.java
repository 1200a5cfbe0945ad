/*
 * Builds Commons Lang reflective toString output that skips fields annotated NoToString.
 */
package com.welvitro.util;

import com.welvitro.annotations.NoToString;

import java.lang.reflect.Field;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A reflective toString that leaves out the fields marked {@link NoToString}.
 */
public class ReflectionToStringBuilder2 extends ReflectionToStringBuilder {
	public ReflectionToStringBuilder2(Object object, ToStringStyle style) {
		super(object, style);
	}

	@Override
	protected boolean accept(Field field) {
		// A field is printed only when the base class's own filtering also accepts it, so the
		// annotation can remove fields but never add any.
		return super.accept(field) && !field.isAnnotationPresent(NoToString.class);
	}
}

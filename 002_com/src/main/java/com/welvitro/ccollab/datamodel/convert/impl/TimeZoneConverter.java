/*
 * Carries a TimeZone or any subclass as its ID string and looks the zone up again by that ID.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.welvitro.convert.ConverterHandler;

import java.util.TimeZone;

public class TimeZoneConverter implements ConverterHandler<String> {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class<?> klass) {
		return TimeZone.class.isAssignableFrom(klass);
	}

	public String convert(Object convertible) {
		TimeZone timeZone = (TimeZone)convertible;
		return timeZone.getID();
	}

	public <OT> OT deconvert(Class<OT> originalType, Object value, int sourceVersion) {
		String id = (String)value;
		// TimeZone.getTimeZone returns GMT for an ID it does not know.
		return (OT)TimeZone.getTimeZone(id);
	}

}

/*
 * Stores a time zone as its ID string and restores it with TimeZone.getTimeZone, which returns GMT
 * for an ID it does not recognize instead of failing.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.welvitro.convert.ConverterHandler;

import java.util.TimeZone;

public class TimeZoneConverter implements ConverterHandler<String>
{

	public boolean canConvert(Class<?> klass)
	{
		return TimeZone.class.isAssignableFrom(klass);
	}

	public String convert(Object convertible)
	{
		TimeZone timeZone = (TimeZone) convertible;
		return timeZone.getID();
	}

	public <OT> OT deconvert(Class<OT> originalType, Object value, int sourceVersion)
	{
		String id = (String) value;
		return (OT) TimeZone.getTimeZone(id);
	}

}

/*
 * Converts locators to and from parameter strings. Both directions are delegated: the locator's
 * own type writes the string, and LocatorType parses it back.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.welvitro.ccollab.datamodel.ILocator;
import com.welvitro.ccollab.datamodel.LocatorType;
import com.welvitro.convert.ConverterHandler;

public class LocatorConverter implements ConverterHandler<String>
{

	public String convert(Object obj)
	{
		ILocator locator = (ILocator) obj;
		return locator.getType().toParameterString(locator);
	}

	public <O> O deconvert(Class<O> originalType, Object obj, int sourceVersion)
	{
		ILocator locator = LocatorType.fromParameterStringHelper((String)obj);
		return (O)locator;
	}

	public boolean canConvert(Class<?> klass)
	{
		// Accepts ILocator and any class or interface that extends it.
		return ILocator.class.isAssignableFrom(klass);
	}

}

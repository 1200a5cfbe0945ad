/*
 * Stores a URL as its external-form string and parses it back. A string that the URL constructor
 * rejects raises a RuntimeException carrying the bad value and the underlying
 * MalformedURLException.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.welvitro.convert.ConverterHandler;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlConverter implements ConverterHandler<String>
{

	public boolean canConvert(Class<?> klass)
	{
		return URL.class.equals(klass);
	}

	public String convert(Object convertible)
	{
		URL url = (URL) convertible;
		return url.toExternalForm();
	}

	public <OT> OT deconvert(Class<OT> originalType, Object value, int sourceVersion)
	{
		try
		{
			URL url = new URL((String) value);
			return (OT) url;
		}
		catch (MalformedURLException e)
		{
			throw new RuntimeException("URL is malformed '" + value + "'", e);
		}
	}

}

/*
 * Carries a URL as its external-form string and parses it back into a URL.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.welvitro.convert.ConverterHandler;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlConverter implements ConverterHandler<String> {

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class<?> klass) {
		return URL.class.equals(klass);
	}

	public String convert(Object convertible) {
		return ((URL)convertible).toExternalForm();
	}

	public <OT> OT deconvert(Class<OT> originalType, Object value, int sourceVersion) {
		try {
			return (OT)new URL((String)value);
		} catch (MalformedURLException e) {
			// MalformedURLException is checked and deconvert declares none, so it is wrapped with
			// the offending text in the message.
			throw new RuntimeException("URL is malformed '"+value+"'", e);
		}

	}

}

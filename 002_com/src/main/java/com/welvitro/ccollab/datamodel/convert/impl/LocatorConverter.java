/*
 * Carries ILocator values as a single string, using LocatorParamCodec in both directions.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.impl.LocatorParamCodec;
import com.welvitro.convert.ConverterHandler;

public class LocatorConverter implements ConverterHandler<String>  {

    public String convert(Object obj) {
        ILocator locator = (ILocator) obj;
        return LocatorParamCodec.encodeParam(locator);
    }

    public <O> O deconvert(Class<O> originalType, Object obj, int sourceVersion) {
        // The value must be a String, as produced by convert; any other type fails the cast.
        ILocator locator = LocatorParamCodec.decodeParam((String)obj);
        return (O)locator;
    }

    @SuppressWarnings("rawtypes")
	public boolean canConvert(Class<?> klass) {
        // Matches ILocator and any implementing type.
        return ILocator.class.isAssignableFrom(klass);
    }

}

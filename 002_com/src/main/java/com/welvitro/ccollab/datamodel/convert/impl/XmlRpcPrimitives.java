/*
 * Passes XML-RPC native values (int, boolean, double, String, Date and their primitive forms)
 * through unchanged. The one exception is dates, which are adjusted through UtcDateUtils when
 * XmlRpcUtils reports UTC date support for the peer's version. Outbound uses the version given at
 * construction; inbound uses the version passed with each call.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.welvitro.convert.ConverterHandler;
import com.welvitro.util.UtcDateUtils;
import com.welvitro.util.XmlRpcUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class XmlRpcPrimitives implements ConverterHandler<Object> {

    /**
     * Only these exact classes are claimed; subclasses, Long and Float are not.
     */
    protected static final Set<Class<?>> XMLRPC_SAFE_TYPES;
    private int targetVersion;
    
    static {
        HashSet<Class<?>> s = new HashSet<Class<?>>();
        s.add(Integer.class);
        s.add(int.class);
        s.add(Boolean.class);
        s.add(boolean.class);
        s.add(Double.class);
        s.add(double.class);
        s.add(String.class);
        s.add(Date.class);
        XMLRPC_SAFE_TYPES = Collections.unmodifiableSet(s);
    }
    
    public XmlRpcPrimitives(int targetVersion) {
    	this.targetVersion = targetVersion;
    }

    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class<?> klass) {
        return XMLRPC_SAFE_TYPES.contains(klass);
    }

    public Object convert(Object convertible) {
    	// With support, an outgoing Date is replaced by UtcDateUtils.convertToUTC using the JVM
    	// default zone; other values, and dates for older versions, are returned as is.
    	if (XmlRpcUtils.isUtcDateOverXMLSupported(targetVersion) && convertible instanceof Date) {
    		convertible = UtcDateUtils.convertToUTC((Date)convertible, TimeZone.getDefault());
    	}
        return convertible;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	public <O> O deconvert(Class<O> desiredType, Object value, int sourceVersion) {
		if (value == null) {
			return null;
		}
		Class<? extends Object> valueClass = (Class<? extends Object>)value.getClass();
		if (XmlRpcUtils.isUtcDateOverXMLSupported(sourceVersion) 
				&& desiredType.equals(Date.class) && valueClass.equals(Date.class)) {
			// Convert the Date from the UTC we received to the local timezone where java.util.Date
			// will convert clearly so the data model returns only Dates in the local timezone.
    		return (O)UtcDateUtils.changeTimeZoneToUTC((Date)value);
    	}
    	
		// Otherwise the value must match the target exactly or be the boxed form of a primitive
		// target; for example, an Integer asked for as int is returned as is, while a Double asked
		// for as int throws.
		if (desiredType.equals(valueClass)) {
			return (O)value;
		} if (desiredType.equals(int.class) && valueClass.equals(Integer.class)) {
			return (O)value;
		} else if (desiredType.equals(boolean.class) && valueClass.equals(Boolean.class)) {
			return (O)value;
		} else if (desiredType.equals(double.class) && valueClass.equals(Double.class)) {
			return (O)value;
		} else {
			throw new RuntimeException("Can't convert "+valueClass.getName()+" into "+desiredType.getName());
		}
	}

}

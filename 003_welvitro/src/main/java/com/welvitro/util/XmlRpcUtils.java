package com.welvitro.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * An enum with no constants cannot be instantiated.
 */
public enum XmlRpcUtils { ;

	/**
	 * This method checks if a destination is UTC-over-XML compatible. It returns <code>true</code>
	 * if the build number corresponds to the following:<br/>
	 * 1. It is 6512 or above but less than 7000, or<br/>
	 * 2. 7303 or above.<br/>
	 * In all other cases UTC-over-XML is not supported and thus the function returns <code>false</code>.
	 * @param buildNumber The build number of the destination application.
	 * @return <code>true</code> if the specified build number corresponds to the ranges
	 * 6512...6999 or 7303...x, <code>false</code> for other values.
	 */
	public static boolean isUtcDateOverXMLSupported(int buildNumber) {
		return ((buildNumber > 6511) && (buildNumber < 7000)) ||
		       	(buildNumber > 7302);
	}

	public static Object convertToXmlRpc( Object data, int remoteBuildNumber )
	{
		if( data == null )
			return null;

		if( data instanceof String )
		{
			// Strings and Characters always come back as cleaned Strings, whatever the remote
			// build.
			return Strings.cleanForXML10( (String)data );
		}

		if( data instanceof Character )
		{
			return Strings.cleanForXML10( data.toString() );
		}

		// Dates are shifted only for remotes that support UTC over XML. Otherwise the Date passes
		// through unchanged.
		if( XmlRpcUtils.isUtcDateOverXMLSupported( remoteBuildNumber ) && data instanceof Date )
		{
			return UtcDateUtils.convertToUTC( (Date)data, TimeZone.getDefault() );
		}

		// Vectors and Maps are converted in place, and the same object is returned.
		if( data instanceof Vector )
		{
			convertToXmlRpc( (Vector)data, remoteBuildNumber );
		}
		else if( data instanceof Map )
		{
			convertToXmlRpc( (Map)data, remoteBuildNumber );
		}

		return data;
	}

	public static void convertToXmlRpc( Map data, int remoteBuildNumber )
	{
		// Iterates over a snapshot of the keys while converted values are written back with put().
		Iterator iterKeys = new ArrayList( data.keySet() ).iterator();

		while( iterKeys.hasNext() )
		{
			Object key = iterKeys.next();
			Object value = data.get( key );

			data.put( key, convertToXmlRpc( value, remoteBuildNumber ) );
		}
	}

	public static void convertToXmlRpc( Vector data, int remoteBuildNumber )
	{
		ListIterator iter = data.listIterator();

		while( iter.hasNext() )
		{
			Object val = iter.next();
			iter.set( convertToXmlRpc( val, remoteBuildNumber ) );
		}
	}

	/**
	 * Function converts data (Date/Array/Vector/Map) from local time to UTC
	 * in regard to feature "UTC over XML".
	 */
	public static Object convertFromXmlRpc( Object obj, int remoteBuildNumber )
	{
		if( obj == null || !XmlRpcUtils.isUtcDateOverXMLSupported( remoteBuildNumber ) )
		{
			return obj;
		}

		// Arrays are converted in place here, unlike in convertToXmlRpc, which leaves them
		// untouched.
		if( obj instanceof java.util.Date )
		{
			// The wall-clock fields are read in the default zone and then treated as UTC.
			obj = UtcDateUtils.changeTimeZoneToUTC( (java.util.Date)obj );
		}
		else if( obj.getClass().isArray() )
		{
			convertArrayFromXmlRpc( obj, remoteBuildNumber );
		}
		else if( obj instanceof Vector )
		{
			convertFromXmlRpc( (Vector)obj, remoteBuildNumber );
		}
		else if( obj instanceof Map )
		{
			convertFromXmlRpc( (Map)obj, remoteBuildNumber );
		}

		return obj;
	}

	private static void convertArrayFromXmlRpc( Object obj, int remoteBuildNumber )
	{
		int len = Array.getLength( obj );

		for( int i = 0; i < len; ++i )
		{
			Object entry = Array.get( obj, i );
			Array.set( obj, i, convertFromXmlRpc( entry, remoteBuildNumber ) );
		}
	}

	public static void convertFromXmlRpc( Map data, int remoteBuildNumber )
	{
		// Old builds do not have this feature.
		if( !XmlRpcUtils.isUtcDateOverXMLSupported( remoteBuildNumber ) )
			return;

		Iterator iterKeys = new ArrayList( data.keySet() ).iterator();

		while( iterKeys.hasNext() )
		{
			Object key = iterKeys.next();
			Object value = data.get( key );

			data.put( key, convertFromXmlRpc( value, remoteBuildNumber ) );
		}
	}

	public static void convertFromXmlRpc( Vector data, int remoteBuildNumber )
	{
		// Old builds do not have this feature.
		if( !XmlRpcUtils.isUtcDateOverXMLSupported( remoteBuildNumber ) )
			return;

		ListIterator iter = data.listIterator();

		while( iter.hasNext() )
		{
			Object val = iter.next();
			iter.set( convertFromXmlRpc( val, remoteBuildNumber ) );
		}
	}
}

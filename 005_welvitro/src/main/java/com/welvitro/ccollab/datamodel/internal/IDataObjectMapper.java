package com.welvitro.ccollab.datamodel.internal;

import com.welvitro.ccollab.datamodel.DataObjectBase;

import java.util.Map;

/**
 * Converts data objects to and from field maps or arrays; the output map or array is supplied by
 * the caller and filled in place.
 */
public interface IDataObjectMapper
{
	/**
	 * Convert an object to a map of field names to values.
	 * 
	 * @param obj
	 *        object to convert
	 * @param map
	 *        output map
	 */
	void toMap( DataObjectBase obj, Map<String, ? super Comparable> map );
	
	/**
	 * Convert an object to an array of values.
	 * 
	 * @param obj
	 *        object to convert
	 * @param results
	 *        output array
	 */
	void toFieldArray( DataObjectBase obj, Comparable[] results );
	
	/**
	 * Helper method for when reconstructing objects.
	 * 
	 * @param obj
	 *        object to update
	 * @param fields
	 *        array of fields to use for the object
	 */
	void fromFieldArray( DataObjectBase obj, Object[] fields );
}

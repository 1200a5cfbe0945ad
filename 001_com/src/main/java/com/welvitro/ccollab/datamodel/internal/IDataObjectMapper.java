/*
 * Contract for copying a data object's fields into a String-keyed map and for loading them from a
 * positional array.
 */
package com.welvitro.ccollab.datamodel.internal;

import com.welvitro.ccollab.datamodel.DataObjectBase;

import java.util.Map;

public interface IDataObjectMapper
{

	public abstract void toMap( DataObjectBase dbject, Map< String, ? super Comparable > fieldMap );

	public abstract void fromFieldArray( DataObjectBase dbject, Object[ ] fieldValues );

}

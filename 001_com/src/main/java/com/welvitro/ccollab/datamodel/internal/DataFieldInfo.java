/*
 * Holds reflection metadata for one persisted data-object field: the owning class, the Field with
 * the name and type taken from it, its validator, its default value and a looseness flag.
 * isPresentWhen uses the validator's since-version to decide whether the field exists in a given
 * database version.
 */
package com.welvitro.ccollab.datamodel.internal;

import java.lang.reflect.Field;

public final class DataFieldInfo
{
	public static final DataFieldInfo[ ] EMPTY_ARRAY = new DataFieldInfo[ 0 ];

	public final Class clazz;
	public final Class type;

	public final String name;
	public final DataValidator validator;
	public final Field field;
	public final boolean looselyConsistent;

	private final Object defaultValue;

	/**
	 * The name and type are read from the Field itself, so they always match it.
	 */
	public DataFieldInfo( Class clazz, Field field, DataValidator validator, Object defalultValue,
			boolean looselyConsistent )
	{
		this.clazz = clazz;
		this.field = field;
		this.name = field.getName();
		this.type = field.getType();
		this.validator = validator;
		this.defaultValue = defalultValue;
		this.looselyConsistent = looselyConsistent;
	}

	@Override
	public String toString()
	{
		// Class.toString adds a "class " prefix, so a field title on a.B prints as "class
		// a.B.title".
		return clazz + "." + name;
	}

	// Get Functions_________________________________________________________________
	public Class getDataClass()
	{
		return clazz;
	}

	public String getName()
	{
		return name;
	}

	public Class getType()
	{
		return type;
	}

	public DataValidator getValidator()
	{
		return validator;
	}

	public Field getField()
	{
		return field;
	}

	public Object getDefaultValue()
	{
		return defaultValue;
	}

	// A field without a positive since-version is present in every database version
	public boolean isPresentWhen( int databaseVersion )
	{
		if( validator == null )
		{
			return true;
		}

		if( validator.getSince() <= 0 )
		{
			return true;
		}

		// For example, with a since-version of 5, database version 4 gives false and version 5
		// gives true.
		return databaseVersion >= validator.getSince();
	}
}

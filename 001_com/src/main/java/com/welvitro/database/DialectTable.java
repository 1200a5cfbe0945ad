/*
 * Holds one table's dialect-normalized names and builds field references for SQL text. The
 * constructor asks the dialect once for the table name and for the table form used in field names.
 * An optional alias changes how fields are qualified.
 */
package com.welvitro.database;

import com.welvitro.ccollab.datamodel.EngineObjectBase;

public class DialectTable
{
	private IDatabaseDialect dialect;
	private String rawTableName;
	private String normalizedTableName;
	private String fieldTableName;
	private String alias;

	public DialectTable(
			IDatabaseDialect dialect,
			Class<? extends EngineObjectBase<?, ?>> tableClass)
	{
		// The raw name is the class's fully qualified name, package included.
		this(dialect, tableClass.getName());
	}


	public DialectTable(IDatabaseDialect dialect, String rawTableName)
	{
		this.dialect = dialect;

		this.rawTableName = rawTableName;

		normalizedTableName = dialect.getNormalizedTableName(rawTableName);
		fieldTableName = dialect.getNormalizedTableNameForFields(rawTableName);
	}


	public String getRawName()
	{
		return rawTableName;
	}


	public String getName()
	{
		return normalizedTableName;
	}
	
	public String getNameWithAlias()
	{
		return getName() + " " + getAlias();
	}


	public String getField(String rawFieldName)
	{
		return dialect.getNormalizedFieldName(fieldTableName, rawFieldName);
	}
	
	public String getFieldWithAlias(String rawFieldName)
	{
		return getAlias() + "." + getField(rawFieldName);
	}

	/**
	 * Qualifies only when an alias was set: after setAlias("r"), get("id") gives "r." plus the
	 * normalized field name, and before that it gives the bare field. getFieldWithAlias always
	 * qualifies, using the table name when no alias is set.
	 */
	public String get(String rawFieldName)
	{
		if (alias!=null)
			return getFieldWithAlias(rawFieldName);
		else
			return getField(rawFieldName);
	}
	
	public String getAlias()
	{
		return (alias != null) ? alias : normalizedTableName;
	}
	
	public void setAlias(String newAlias)
	{
		alias = newAlias;
	}


	@Override
	public String toString()
	{
		return getName();
	}
}

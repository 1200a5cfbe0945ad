/*
 * References one column by its table, its name and its Java type. The table can be a given
 * QueryTable, or a new one built from a name or from a DataFieldInfo.
 */
package com.welvitro.database.query;

import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;

/**
	A field within the query.
 */

public final class QueryField implements IQueryExpression
{
	public QueryField(QueryTable table, String fieldName, Class javaType)
	{
		this.table = table;
		this.fieldName = fieldName;
		this.javaType = javaType;
	}

	/**
	 * Builds a fresh QueryTable each time, so two fields naming the same table hold different
	 * QueryTable objects; Query.registerField merges them by name.
	 */
	public QueryField(String tableName, String fieldName, Class javaType)
	{
		this.table = new QueryTable(tableName);
		this.fieldName = fieldName;
		this.javaType = javaType;
	}

	public QueryField(DataFieldInfo fieldInfo)
	{
		// The table name is the data class's fully qualified name, matching what
		// Query.appendColumn(DataFieldInfo) uses.
		this.table = new QueryTable(fieldInfo.getDataClass().getName());
		this.fieldName = fieldInfo.getName();
		this.javaType = fieldInfo.getType();
	}

	public QueryTable getTable()
	{
		return table;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public Class getJavaType()
	{
		return javaType;
	}

	@Override
	public String toString()
	{
		// For example, table T and field id give "T.id".
		return table.getTableName() + '.' + fieldName;
	}

	private QueryTable table;
	private String fieldName;
	private Class javaType;

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}
}

/*
 * Names one table; Query keeps one instance per name in tablesByName, so columns of the same table
 * share it.
 */
package com.welvitro.database.query;

/**
	A table within the query.
 */
public final class QueryTable implements IQueryExpression
{
	public QueryTable(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	private String tableName;

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}
}

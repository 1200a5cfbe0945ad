package com.welvitro.database.query;

import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;

/**
	A constant string within the query.
	Note that the class does <B>not</B> do type coercion.

	Like all other QueryExpression objects, this is assumed to be unchanging.
 */
public final class QueryConstantString implements IQueryExpression
{
	/**
	 * Any object may be stored; getString and toString call its toString on every call, and a null
	 * constant makes them throw NullPointerException.
	 */
	public QueryConstantString(Object constant, DataFieldInfo fieldInfo)
	{
		this.constant = constant;
		this.fieldInfo = fieldInfo;
	}

	public Object getObject()
	{
		return constant;
	}

	public String getString()
	{
		return constant.toString();
	}

	@Override
	public String toString()
	{
		return constant.toString();
	}

	public DataFieldInfo getFieldInfo()
	{
		return fieldInfo;
	}

	private Object constant;
	private DataFieldInfo fieldInfo;

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}
}

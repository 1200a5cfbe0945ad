/*
 * Holds an int literal together with the DataFieldInfo it was given, and offers both through
 * getters to visitors, which render it as SQL.
 */
package com.welvitro.database.query;

import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;

public final class QueryConstantInteger implements IQueryExpression
{
	public QueryConstantInteger(int constant, DataFieldInfo fieldInfo)
	{
		this.constant = constant;
		this.fieldInfo = fieldInfo;
	}

	/**
	 *
	 * @param constant number to be converted into an int.
	 * @param fieldInfo DataFieldInfo
	 */
	public QueryConstantInteger(Number constant, DataFieldInfo fieldInfo)
	{
		// intValue() narrows the value, so a Long of 5000000000 becomes 705032704 and a Double of
		// 3.9 becomes 3; a null constant throws NullPointerException.
		this.constant = constant.intValue();
		this.fieldInfo = fieldInfo;
	}

	public int getInteger()
	{
		return constant;
	}

	public DataFieldInfo getFieldInfo()
	{
		return fieldInfo;
	}

	private int constant;
	private DataFieldInfo fieldInfo;

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}
}

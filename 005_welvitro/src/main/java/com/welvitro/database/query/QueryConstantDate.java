package com.welvitro.database.query;

import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;

import java.util.Date;

/**
	A constant date-time within the query.

	Like all other QueryExpression objects, this is assumed to be unchanging.
 */
public final class QueryConstantDate implements IQueryExpression
{
	public QueryConstantDate(Date date, DataFieldInfo fieldInfo)
	{
		// The Date is stored by reference, so changing it later changes the rendered constant.
		this.date = date;
		this.fieldInfo = fieldInfo;
	}

	public Date getDate()
	{
		return date;
	}

	public DataFieldInfo getFieldInfo()
	{
		return fieldInfo;
	}

	private Date date;
	private DataFieldInfo fieldInfo;

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}
}

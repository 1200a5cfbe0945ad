package com.welvitro.database.query;

/**
 * True when the base expression equals one of the items of the list.
 */
public final class QueryIn implements IQueryExpression
{
	public QueryIn(IQueryExpression base, QueryList inList)
	{
		this.base = base;
		this.inList = inList;
	}

	public IQueryExpression getBase()
	{
		return base;
	}

	public QueryList getInList()
	{
		return inList;
	}

	private final IQueryExpression base;
	private final QueryList inList;

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}
}

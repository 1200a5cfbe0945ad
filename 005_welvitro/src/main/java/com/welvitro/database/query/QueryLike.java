/*
 * Pairs a base expression with a pattern expression for a LIKE test; both are stored as given and
 * read by visitors.
 */
package com.welvitro.database.query;

public final class QueryLike implements IQueryExpression
{
	public QueryLike(IQueryExpression base, IQueryExpression pattern)
	{
		this.base = base;
		this.pattern = pattern;
	}

	public IQueryExpression getBase()
	{
		return base;
	}

	public IQueryExpression getPattern()
	{
		return pattern;
	}

	private IQueryExpression base;
	private IQueryExpression pattern;

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}
}

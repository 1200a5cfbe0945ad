/*
 * Wraps an expression with a sort direction for an ORDER BY clause, which Query.appendOrderByAsc
 * and appendOrderByDesc build.
 */
package com.welvitro.database.query;

public final class QueryOrdering implements IQueryExpression
{
	/**
	 * The constructor is private, so only the two factories create instances, and the direction is
	 * always ORDER_ASC or ORDER_DESC.
	 */
	private QueryOrdering(IQueryExpression expr, int direction)
	{
		this.expr = expr;
		this.direction = direction;
	}

	public static QueryOrdering createAscending(IQueryExpression expr)
	{
		return new QueryOrdering(expr, ORDER_ASC);
	}

	public static QueryOrdering createDescending(IQueryExpression expr)
	{
		return new QueryOrdering(expr, ORDER_DESC);
	}

	public IQueryExpression getField()
	{
		return expr;
	}

	public boolean isAscending()
	{
		return direction == ORDER_ASC;
	}


	private static final int ORDER_ASC = 0;
	private static final int ORDER_DESC = 1;

	private IQueryExpression expr;
	private int direction;

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}
}

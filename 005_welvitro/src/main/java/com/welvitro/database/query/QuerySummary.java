/*
 * Immutable pairing of an expression with a summary kind, either TYPE_MAX or TYPE_MIN.
 */
package com.welvitro.database.query;

public final class QuerySummary implements IQueryExpression
{
	public static final int TYPE_MAX = 0;
	public static final int TYPE_MIN = 1;
	
	private IQueryExpression expr;
	private int type;
	
	/**
	 * The summary type is stored unchecked, so any int is accepted.
	 */
	public QuerySummary(IQueryExpression expr, int summaryType)
	{
		this.expr = expr;
		this.type = summaryType;
	}
	
	public IQueryExpression getExpression()
	{
		return this.expr;
	}
	
	public int getSummaryType()
	{
		return this.type;
	}
}

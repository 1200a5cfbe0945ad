/*
 * Holds one operand expression that cannot change after construction; accept double-dispatches to
 * the visitor's QueryNot overload and returns whatever it produces.
 */
package com.welvitro.database.query;

/**
 * The negation of a boolean expression.
 */
public final class QueryNot implements IQueryExpression
{
	public QueryNot(IQueryExpression operand)
	{
		this.operand = operand;
	}

	public IQueryExpression getOperand()
	{
		return operand;
	}

	private final IQueryExpression operand;

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}
}

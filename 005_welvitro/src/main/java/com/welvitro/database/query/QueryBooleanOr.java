/*
 * Logical OR node over the operands appended in QueryBinaryOperator.
 */
package com.welvitro.database.query;

/**
	Implements logical OR.
 */
public class QueryBooleanOr extends QueryBinaryOperator
{

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}
}

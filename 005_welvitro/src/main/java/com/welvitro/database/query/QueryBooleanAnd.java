/*
 * Logical AND node over the operands appended in QueryBinaryOperator.
 */
package com.welvitro.database.query;

/**
	Implements logical AND.
 */
public class QueryBooleanAnd extends QueryBinaryOperator
{

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}
}

package com.welvitro.database.query;

/**
	Implements a two sided comparison.
 */


public final class QueryComparison extends QueryBinaryOperator
{
	public QueryComparison(IQueryExpression first, IQueryExpression second, int operator, boolean stringType)
	{
		super(first, second);
		this.operator = operator;
		this.stringType = stringType;
	}

	public IQueryExpression getFirst()
	{
		// Only operands 0 and 1 are read, so operands appended later are never rendered.
		return (IQueryExpression)getOperands().get(0);
	}

	public IQueryExpression getSecond()
	{
		return (IQueryExpression)getOperands().get(1);
	}

	public int getOperator()
	{
		return operator;
	}

	public boolean isStringType()
	{
		return stringType;
	}

	/**
	 * SqlQueryVisitor maps only these codes; any other value throws IllegalArgumentException when
	 * rendered.
	 */
	public static final int OPERATOR_EQUAL = 0;
	public static final int OPERATOR_NOT_EQUAL = 1;
	public static final int OPERATOR_GREATER_THAN = 2;
	public static final int OPERATOR_LESS_THAN = 3;
	public static final int OPERATOR_GREATER_EQUAL = 4;
	public static final int OPERATOR_LESS_EQUAL = 5;

	private final int operator;
	private final boolean stringType;
}

package com.welvitro.database.query;

/**
	Implements a two sided comparison.
 */


public final class QueryComparison extends QueryBinaryOperator
{
	/**
	 * The comparison operators with their SQL text.
	 */
	public enum Operator
	{
		EQUAL("="), NOT_EQUAL("<>"), GREATER_THAN(">"), LESS_THAN("<"), GREATER_EQUAL(">="), LESS_EQUAL("<=");

		private final String sql;

		Operator(String sql)
		{
			this.sql = sql;
		}

		public String getSql()
		{
			return sql;
		}
	}

	public QueryComparison(IQueryExpression first, IQueryExpression second, Operator operator, boolean stringType)
	{
		super(first, second);
		this.operator = operator;
		this.stringType = stringType;
	}

	/**
	 * @param operator one of the OPERATOR_ codes, which are the positions of the Operator constants
	 */
	public QueryComparison(IQueryExpression first, IQueryExpression second, int operator, boolean stringType)
	{
		this(first, second, Operator.values()[operator], stringType);
	}

	public IQueryExpression getFirst()
	{
		// Only operands 0 and 1 are read, so operands appended later are never rendered.
		return getOperands().get(0);
	}

	public IQueryExpression getSecond()
	{
		return getOperands().get(1);
	}

	public Operator getOperator()
	{
		return operator;
	}

	public boolean isStringType()
	{
		return stringType;
	}

	/**
	 * The codes of the int constructor; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static final int OPERATOR_EQUAL = 0;
	public static final int OPERATOR_NOT_EQUAL = 1;
	public static final int OPERATOR_GREATER_THAN = 2;
	public static final int OPERATOR_LESS_THAN = 3;
	public static final int OPERATOR_GREATER_EQUAL = 4;
	public static final int OPERATOR_LESS_EQUAL = 5;

	private final Operator operator;
	private final boolean stringType;

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}
}

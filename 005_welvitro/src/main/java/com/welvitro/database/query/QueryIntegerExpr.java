package com.welvitro.database.query;

/**
 * Integer arithmetic over the operands, applied from left to right.
 */
public final class QueryIntegerExpr extends QueryBinaryOperator
{
	/**
	 * The arithmetic operators; toString gives the operator's symbol.
	 */
	public enum Operator
	{
		ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/"), MODULUS("%");

		private final String symbol;

		Operator(String symbol)
		{
			this.symbol = symbol;
		}

		@Override
		public String toString()
		{
			return symbol;
		}
	}

	public QueryIntegerExpr(IQueryExpression first, IQueryExpression second, Operator operator)
	{
		super(first, second);
		this.operator = operator;
	}

	public Operator getOperator()
	{
		return operator;
	}

	private final Operator operator;

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}
}

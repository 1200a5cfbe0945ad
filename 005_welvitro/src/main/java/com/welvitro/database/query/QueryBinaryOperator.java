package com.welvitro.database.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for operators over a list of operands. Any number of operands can be appended, and
 * SqlQueryVisitor joins all of them.
 */
public abstract class QueryBinaryOperator implements IQueryExpression
{
	/**
		Default constructor:  no operands have been added.
	 */
	public QueryBinaryOperator()
	{
	}

	/**
		Constructor that automatically adds a single operand.

		@param operand	Single operand for this operator.
	 */
	public QueryBinaryOperator(IQueryExpression operand)
	{
		appendOperand(operand);
	}

	/**
		Constructor that automatically adds two operands.

		@param first	Left operand for this operator.
		@param second	Right operand for this operator.
	 */
	public QueryBinaryOperator(IQueryExpression first, IQueryExpression second)
	{
		appendOperand(first);
		appendOperand(second);
	}

	/**
		Appends an operand to the list.

		@param e	QueryExpression
	 */
	public final void appendOperand(IQueryExpression e)
	{
		operands.add(e);
	}

	/**
		Returns the operand list.

		@return Operand list.
	 */
	public final List<IQueryExpression> getOperands()
	{
		// The live list is returned; changing it changes this expression.
		return operands;
	}

	////// DATA

	private ArrayList<IQueryExpression> operands = new ArrayList<IQueryExpression>();
}

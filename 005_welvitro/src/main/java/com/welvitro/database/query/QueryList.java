package com.welvitro.database.query;

import java.util.ArrayList;
import java.util.List;

/**
	A list of expressions.
 */
public final class QueryList implements IQueryExpression
{
	/**
		Returns the list objects that have all been added so far.
	 */
	public List<IQueryExpression> getList()
	{
		// Returns the live list; SqlQueryVisitor renders it as is, including any
		// QueryIfSpecifiedBoolean wrappers.
		return list;
	}

	/**
		Returns the list objects that have all been added so far --
		handles 'if specified boolean'.
	 */
	public List<IQueryExpression> getFullySpecifiedList()
	{
		// Builds a new list in the same order, unwrapping specified wrappers and dropping
		// unspecified ones.
		ArrayList<IQueryExpression> result = new ArrayList<IQueryExpression>(list.size());
		for (IQueryExpression exp : list)
		{
			if (exp instanceof QueryIfSpecifiedBoolean)
			{
				if (((QueryIfSpecifiedBoolean)exp).isSpecified())
					result.add(((QueryIfSpecifiedBoolean)exp).getInner());
			}
			else
			{
				result.add(exp);
			}
		}
		return result;
	}

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}

	public void append(IQueryExpression e)
	{
		list.add(e);
	}

	public void clear()
	{
		list.clear();
	}

	private ArrayList<IQueryExpression> list = new ArrayList<IQueryExpression>();
}

/*
 * Wraps an expression and reports whether every variable inside it has a value.
 * QueryList.getFullySpecifiedList keeps the inner expression only when this is true, so optional
 * conditions drop out.
 */
package com.welvitro.database.query;

import java.util.List;

/**
	Immutable wrapper around a query expression -- logically
	evaluates to true if the query expression is specified (not NULL).
 */
public final class QueryIfSpecifiedBoolean implements IQueryExpression
{
	public QueryIfSpecifiedBoolean(IQueryExpression inner)
	{
		this.inner = inner;
	}

	public boolean isSpecified()
	{
		// Walks the whole inner tree with the shared visitor on each call, so the answer follows
		// the current variable values.
		return ((Boolean)inner.accept(specifiedVisitorSingleton)).booleanValue();
	}

	public IQueryExpression getInner()
	{
		return inner;
	}

	private static class SpecifiedVisitor extends QueryVisitorRecursiveProperty
	{
		@Override
		public Object getDefaultValue()
		{
			return Boolean.TRUE;
		}

		@Override
		public Object visitMulti(List<IQueryExpression> list)
		{
			for (IQueryExpression el : list)
			{
				// One unspecified element makes the whole list unspecified; an empty list counts
				// as specified.
				Boolean spec = (Boolean)el.accept(this);
				if (!spec.booleanValue())
					return Boolean.FALSE;
			}
			return Boolean.TRUE;
		}

		@Override
		public Object visit(QueryIfSpecifiedBoolean expr)
		{
			return expr.isSpecified() ? Boolean.TRUE : Boolean.FALSE;
		}

		@Override
		public Object visit(QueryVariable expr)
		{
			// A QueryVariable is the only node judged here by its value: null makes it
			// unspecified.
			return (expr.getValue() == null) ? Boolean.FALSE : Boolean.TRUE;
		}
	}

	/**
	 * SpecifiedVisitor declares no fields of its own, and one instance serves every wrapper.
	 */
	private static SpecifiedVisitor specifiedVisitorSingleton = new SpecifiedVisitor();
	private IQueryExpression inner;

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}
}

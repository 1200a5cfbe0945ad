package com.welvitro.database.query;

/**
	Node of a database query expression tree, used instead of writing
	SQL statements directly.

	This is *not* a one-to-one model -- in particular, while this framework
	knows that something is a query expression of some sort, it has no idea
	of the actual return type.
 */
public interface IQueryExpression
{
	Object accept(QueryVisitor visitor);
}

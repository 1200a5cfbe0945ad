/*
 * Abstract visitor over the query expression tree, where each subclass turns every node kind into
 * some result, returned as Object. Callers enter through visitGeneric, which checks the node's
 * runtime type and calls the matching typed visit overload. Composite nodes can recurse by calling
 * visitGeneric on their children. Two overloads have default bodies: optional conditions and
 * variables unwrap their inner expression and feed it back through visitGeneric, or yield null
 * when absent.
 */
package com.welvitro.database.query;

public abstract class IQueryVisitor
{
	public abstract Object visit(QueryConstantString expr);
	public abstract Object visit(QueryConstantInteger expr);
	public abstract Object visit(QueryConstantDate expr);
	public abstract Object visit(QueryComparison expr);
	public abstract Object visit(QueryBooleanAnd expr);
	public abstract Object visit(QueryBooleanOr expr);
	public abstract Object visit(QueryIntegerExpr expr);
	public abstract Object visit(QueryLike expr);
	public abstract Object visit(QueryList expr);
	public abstract Object visit(QueryTable expr);
	public abstract Object visit(QueryField expr);
	public abstract Object visit(QueryOrdering expr);
	public abstract Object visit(Query expr);
	
	/**
	 * An unspecified optional condition yields null, the same result as an unrecognised node, so
	 * the caller can drop it.
	 */
	public Object visit(QueryIfSpecifiedBoolean expr)
	{
		return expr.isSpecified() ? visitGeneric(expr.getInner()) : null;
	}
	
	/**
	 * An unbound variable (null value) yields null rather than being passed to visitGeneric.
	 */
	public Object visit(QueryVariable expr)
	{
		return expr.getValue() == null ? null : visitGeneric(expr.getValue());
	}
	
	/**
	 * Final, so subclasses change behaviour only through the typed overloads. The first matching
	 * instanceof test wins, so any subtype must be tested before its supertype. Any node type not
	 * listed here yields null.
	 */
	public final Object visitGeneric(IQueryExpression expr)
	{
		if( expr instanceof QueryConstantString )
			return visit((QueryConstantString)expr);
		else if( expr instanceof QueryConstantInteger )
			return visit((QueryConstantInteger)expr);
		else if( expr instanceof QueryConstantDate )
			return visit((QueryConstantDate)expr);
		else if( expr instanceof QueryComparison )
			return visit((QueryComparison)expr);
		else if( expr instanceof QueryBooleanAnd )
			return visit((QueryBooleanAnd)expr);
		else if( expr instanceof QueryBooleanOr )
			return visit((QueryBooleanOr)expr);
		else if( expr instanceof QueryIntegerExpr )
			return visit((QueryIntegerExpr)expr);
		else if( expr instanceof QueryLike )
			return visit((QueryLike)expr);
		else if( expr instanceof QueryIfSpecifiedBoolean )
			return visit((QueryIfSpecifiedBoolean)expr);
		else if( expr instanceof QueryVariable )
			return visit((QueryVariable)expr);
		else if( expr instanceof QueryList )
			return visit((QueryList)expr);
		else if( expr instanceof QueryTable )
			return visit((QueryTable)expr);
		else if( expr instanceof QueryField )
			return visit((QueryField)expr);
		else if( expr instanceof QueryOrdering )
			return visit((QueryOrdering)expr);
		else if( expr instanceof Query )
			return visit((Query)expr);
		else
			return null;
	}
}

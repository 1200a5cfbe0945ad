package com.welvitro.database.query;

import com.welvitro.database.IDatabaseDialect;

/**
 * Translates a query or an expression into SQL text, with every constant written inline through
 * the dialect.
 */
public class SqlQueryVisitor extends AbstractSqlQueryVisitorBase
{
	public SqlQueryVisitor(IDatabaseDialect dialect)
	{
		super(dialect);
	}

	/**
	 * @return the SQL text of the expression
	 */
	public String getSql(IQueryExpression expr)
	{
		sql.setLength(0);
		expr.accept(this);
		return sql.toString();
	}

	public static String getSql(IDatabaseDialect dialect, IQueryExpression expr)
	{
		return new SqlQueryVisitor(dialect).getSql(expr);
	}

	/**
	 * Renders a sub-expression with the dialect of the visitor that is rendering its parent.
	 */
	public static String getSql(AbstractSqlQueryVisitorBase parent, IQueryExpression expr)
	{
		return getSql(parent.dialect, expr);
	}
}

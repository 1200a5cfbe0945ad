/*
 * Builds SQL text by walking a query expression tree and appending each node's fragment to the
 * shared sql buffer. The dialect supplies constants, normalized names and special functions. A
 * Query renders as SELECT, FROM and WHERE, plus ORDER BY when ordering clauses exist. AND, OR and
 * arithmetic go through visitBinaryOperator, which skips unspecified conditional operands and
 * wraps the rest in parentheses. Modulo, LIKE and string comparisons render their operands
 * separately through SqlQueryVisitor.getSql and pass the strings to the dialect.
 */
package com.welvitro.database.query;

import com.welvitro.database.DatabaseUtils;
import com.welvitro.database.IDatabaseDialect;

import java.util.Date;
import java.util.List;

/**
 * Base class for query visitors that generate SQL.
 * 
 * 
 */
public abstract class AbstractSqlQueryVisitorBase extends QueryVisitor
{
	protected IDatabaseDialect dialect;
	/**
	 * Output builds up across every visit and nothing in this class clears it, so an instance
	 * produces one statement unless a subclass resets the buffer.
	 */
	protected StringBuilder sql = new StringBuilder( 1024 );

	public AbstractSqlQueryVisitorBase( IDatabaseDialect dialect )
	{
		this.dialect = dialect;
	}

	/**
	 * Visits a binary operator.
	 * <p>
	 * Operands that are conditional ({@link QueryIfSpecifiedBoolean#isSpecified()}) and not specified are skipped, so
	 * all operands may drop out.
	 * 
	 * @param expr the operator expression to visit
	 * @param joiner the string to join SQL clauses with
	 * @param noArgValue the SQL to put out if there's no arguments after scanning them
	 */
	protected Object visitBinaryOperator( QueryBinaryOperator expr, String joiner, String noArgValue )
	{
		List<IQueryExpression> operands = expr.getOperands();
		int numEmitted = 0;

		// An operator with no operands at all puts out noArgValue without parentheses.
		if( operands.size() == 0 )
		{
			sql.append( noArgValue );
			return null;
		}

		for( IQueryExpression tempElement : operands )
		{
			IQueryExpression element;

			//see if we should even process this element
			if( tempElement instanceof QueryIfSpecifiedBoolean )
			{
				QueryIfSpecifiedBoolean ifSpec = ( QueryIfSpecifiedBoolean )tempElement;
				if( !ifSpec.isSpecified() )
					continue;

				element = ifSpec.getInner();
			}
			else element = tempElement;

			//handle join string, initial paren
			if( numEmitted == 0 )
				sql.append( '(' );
			else
				sql.append( joiner );

			element.accept( this );

			numEmitted++;
		}

		// For example, AND over A, an unspecified B and C emits "(A AND C)". If every operand is
		// skipped, noArgValue is emitted instead, which for AND and OR is the dialect's true
		// constant.
		if( numEmitted > 0 )
			sql.append( ')' );
		else
			sql.append( noArgValue );
		return null;
	}

	@Override
	public Object visit( QueryConstantString expr )
	{
		sql.append( DatabaseUtils.getSqlConstant( dialect, expr.getFieldInfo(), expr.getString() ) );
		return null;
	}

	@Override
	public Object visit( QueryConstantInteger expr )
	{
		sql.append( dialect.getIntegerConstant( expr.getInteger() ) );
		return null;
	}

	@Override
	public Object visit( QueryConstantDate expr )
	{
		Date date = expr.getDate();
		sql.append( dialect.getDateConstant( date ) );
		return null;
	}

	@Override
	public Object visit( QueryBooleanAnd expr )
	{
		return visitBinaryOperator( expr, " AND ", dialect.getSqlConstantTrue() );
	}

	@Override
	public Object visit( QueryBooleanOr expr )
	{
		// An OR whose operands all drop out also yields the dialect's true constant, the same as
		// AND.
		return visitBinaryOperator( expr, " OR ", dialect.getSqlConstantTrue() );
	}

	@Override
	public Object visit( QueryIntegerExpr expr )
	{
		switch( expr.getOperator() )
		{
		case ADD:
			visitBinaryOperator( expr, "+", "0" );
			break;
		case SUBTRACT:
			visitBinaryOperator( expr, "-", "0" );
			break;
		case MULTIPLY:
			visitBinaryOperator( expr, "*", "0" );
			break;
		case DIVIDE:
			visitBinaryOperator( expr, "/", "0" );
			break;
		case MODULUS:
			// Only a modulus with exactly two operands uses the dialect's modulo function. Any
			// other operand count falls back to joining with "%".
			if( expr.getOperands().size() != 2 )
				visitBinaryOperator( expr, "%", "0" );
			else
			{
				@SuppressWarnings( "null" )
				IQueryExpression lhs = expr.getOperands().get( 0 );
				@SuppressWarnings( "null" )
				IQueryExpression rhs = expr.getOperands().get( 1 );
				sql.append( "(" + dialect.getModuloFunction( SqlQueryVisitor.getSql( this, lhs ), SqlQueryVisitor.getSql( this, rhs ) ) + ")" );
			}
			break;
		default:
			throw new IllegalArgumentException( "SQL Query Operator object not one of the known operator types" );
		}
		return null;
	}

	@Override
	public Object visit( QueryLike expr )
	{
		//quoting and escaping of the pattern are left to the dialect
		if( !( expr.getPattern() instanceof QueryConstantString ) )
			throw new IllegalArgumentException( "QueryLike: only constant LIKE patterns are legal; you supplied: "
					+ SqlQueryVisitor.getSql( this, expr.getPattern() ) );
		// The raw string of the constant is passed to the dialect, which builds the containment
		// test around the rendered base.
		String pattern = ( ( QueryConstantString )expr.getPattern() ).getString();
		@SuppressWarnings( "null" )
		String temp = dialect.getSqlContainsString( SqlQueryVisitor.getSql( this, expr.getBase() ), pattern );
		sql.append( temp );
		return null;
	}

	@Override
	public Object visit( QueryIn expr )
	{
		int maxItems = dialect.getMaximumItemsForInClause();

		List<IQueryExpression> inItems = expr.getInList().getFullySpecifiedList();
		IQueryExpression base = expr.getBase();

		boolean splitNeeded = inItems.size() > maxItems;

		// An empty IN list renders as the dialect's false constant.
		if( inItems.size() == 0 )
		{
			sql.append( dialect.getSqlConstantFalse() );
			return null;
		}

		//the dialect limits IN() list lengths, so longer lists are split
		//into several IN() clauses joined with OR
		if( splitNeeded )
			sql.append( "((" );
		// The base is rendered once per chunk. With a maximum of 2 and items 1 to 5 the output is
		// "((b IN (1,2)) OR (b IN (3,4)) OR (b IN (5)))".
		while( maxItems < inItems.size() )
		{
			appendSqlForInList( base, inItems.subList( 0, maxItems ) );
			sql.append( ") OR (" );
			inItems = inItems.subList( maxItems, inItems.size() );
		}
		appendSqlForInList( base, inItems );
		if( splitNeeded )
			sql.append( "))" );
		return null;
	}

	private void appendSqlForInList( IQueryExpression base, List<IQueryExpression> inItems )
	{
		base.accept( this );
		sql.append( " IN (" );
		// Reuses the QueryList visit so the chunk's items are separated by commas.
		visit( new QueryList( inItems ) );
		sql.append( ')' );
	}

	@Override
	public Object visit( QueryNot expr )
	{
		sql.append( "NOT (" );
		expr.getOperand().accept( this );
		sql.append( ')' );
		return null;
	}

	@Override
	public Object visit( QueryTable expr )
	{
		sql.append( dialect.getNormalizedTableName( expr.getTableName() ) );
		return null;
	}

	@Override
	public Object visit( QueryField expr )
	{
		// The part before the dot uses the normalized table name. The field name is normalized
		// against the table's field-specific form of the name.
		String dbTableNameRoot = dialect.getNormalizedTableName( expr.getTable().getTableName() );
		String dbTableName = dialect.getNormalizedTableNameForFields( expr.getTable().getTableName() );

		sql.append( dbTableNameRoot );
		sql.append( '.' );
		sql.append( dialect.getNormalizedFieldName( dbTableName, expr.getFieldName() ) );
		return null;
	}

	@Override
	public Object visit( QueryOrdering expr )
	{
		expr.getField().accept( this );
		if( !expr.isAscending() )
			sql.append( " DESC" );
		return null;
	}

	@Override
	public Object visit( QueryComparison expr )
	{
		@SuppressWarnings( "null" )
		String operator = expr.getOperator().getSql();
		// String comparisons pre-render both sides and let the dialect build the expression. Other
		// comparisons append the operator's SQL directly between the two sides.
		if( expr.isStringType() )
		{
			sql.append( dialect.getStringComparisonExpression( SqlQueryVisitor.getSql( this, expr.getFirst() ), operator,
					SqlQueryVisitor.getSql( this, expr.getSecond() ) ) );
		}
		else
		{
			expr.getFirst().accept( this );
			sql.append( operator );
			expr.getSecond().accept( this );
		}
		return null;
	}

	@Override
	public Object visit( QueryList expr )
	{
		boolean firstTime = true;
		List<IQueryExpression> list = expr.getList();
		for( IQueryExpression el : list )
		{
			if( firstTime )
				firstTime = false;
			else
				sql.append( ',' );
			el.accept( this );
		}
		return null;
	}

	@Override
	public Object visit( Query query )
	{
		sql.append( "SELECT " );
		if( query.isCountOf() )
		{
			// A count query ignores both DISTINCT and the select clauses.
			sql.append( "COUNT(1) " );
		}
		else
		{
			if( query.isDistinct() )
				sql.append( "DISTINCT " );
			visit( query.getSelectClauses() );
		}

		sql.append( " FROM " );
		visit( query.getTableClauses() );

		// WHERE is always appended, while ORDER BY is added only when ordering clauses exist.
		sql.append( " WHERE " );
		visit( query.getWhereClauses() );

		if( query.getOrderByClauses().getList().size() > 0 )
		{
			sql.append( " ORDER BY " );
			visit( query.getOrderByClauses() );
		}
		return null;
	}
}

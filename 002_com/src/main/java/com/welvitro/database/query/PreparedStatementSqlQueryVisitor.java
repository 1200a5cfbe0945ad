package com.welvitro.database.query;

import com.welvitro.annotations.NotThreadSafe;
import com.welvitro.database.IDatabaseDialect;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A visitor that translates a query into a string with bindings, to be used for PreparedStatements.
 * <p>
 * By design, this object is not thread safe. To make it multi-use simply execute prepare(Query) again.
 * 
 */
@NotThreadSafe
public class PreparedStatementSqlQueryVisitor extends AbstractSqlQueryVisitorBase
{
	/**
	 * Populators are kept in the same order as the "?" placeholders in sql, so the i-th populator
	 * binds parameter i+1. Any change to the order of appends must keep the two in step.
	 */
	private List<FieldPopulator> fieldPopulators = new ArrayList<FieldPopulator>();

	/**
	 * Renders an expression into a fresh visitor so the dialect can wrap its SQL text. The caller
	 * must then merge its populators.
	 */
	private static PreparedStatementSqlQueryVisitor subexpression( AbstractSqlQueryVisitorBase parent,
			IQueryExpression expr )
	{
		PreparedStatementSqlQueryVisitor visitor = new PreparedStatementSqlQueryVisitor( parent.dialect );
		expr.accept( visitor );
		return visitor;
	}

	public PreparedStatementSqlQueryVisitor( IDatabaseDialect dialect )
	{
		super( dialect );
	}

	/**
	 * Prepares a PreparedStatementDescriptor to be executed with JDBC.
	 * 
	 * @param query the query to translate
	 * @return the SQL with placeholders and the populators for its bindings
	 */
	public PreparedStatementDescriptor prepare( Query query )
	{
		// Resets both buffers so the visitor can be reused. The descriptor receives an
		// unmodifiable view of fieldPopulators, so a later prepare() clears and refills the list
		// an earlier descriptor sees.
		sql.delete( 0, sql.length() );
		fieldPopulators.clear();

		query.accept( this );

		return new PreparedStatementDescriptor( sql.toString(), Collections.unmodifiableList( fieldPopulators ) );
	}

	@Override
	public Object visit( QueryConstantString expr )
	{
		sql.append( "?" );

		fieldPopulators.add( new StringFieldPopulator( expr.getString(), dialect ) );

		return null;
	}

	@Override
	public Object visit( QueryConstantInteger expr )
	{
		sql.append( "?" );

		fieldPopulators.add( new IntegerFieldPopulator( expr.getInteger(), dialect ) );

		return null;
	}

	@Override
	public Object visit( QueryConstantDate expr )
	{
		sql.append( "?" );

		fieldPopulators.add( new DateFieldPopulator( expr.getDate(), dialect ) );

		return null;
	}

	@Override
	public Object visit( QueryComparison expr )
	{
		//mostly the same as the base class, but has to collect the bindings of the subexpressions

		@SuppressWarnings( "null" )
		String operator = expr.getOperator().getSql();

		if( expr.isStringType() )
		{
			PreparedStatementSqlQueryVisitor firstExpr = subexpression( this, expr.getFirst() );
			PreparedStatementSqlQueryVisitor secondExpr = subexpression( this, expr.getSecond() );

			sql.append( dialect.getStringComparisonExpression( firstExpr.sql.toString(), operator, secondExpr.sql.toString() ) );

			// First operand's bindings go before the second's. This assumes the dialect's
			// expression keeps the first operand's text ahead of the second's.
			fieldPopulators.addAll( firstExpr.fieldPopulators );
			fieldPopulators.addAll( secondExpr.fieldPopulators );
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
	public Object visit( QueryIntegerExpr expr )
	{
		//TODO: support numeric arguments
		sql.append( SqlQueryVisitor.getSql( dialect, expr ) );
		return null;
	}

	static class IntegerFieldPopulator implements FieldPopulator
	{
		int value;
		IDatabaseDialect dialect;

		IntegerFieldPopulator( int value, IDatabaseDialect dialect )
		{
			this.value = value;
			this.dialect = dialect;
		}

		@Override
		public void populateField( PreparedStatement statement, int field ) throws SQLException
		{
			statement.setInt( field, value );
		}
	}

	static class StringFieldPopulator implements FieldPopulator
	{
		String value;
		IDatabaseDialect dialect;

		private StringFieldPopulator( String value, IDatabaseDialect dialect )
		{
			this.value = value;
			this.dialect = dialect;
		}

		@Override
		public void populateField( PreparedStatement statement, int field ) throws SQLException
		{
			statement.setString( field, value );
		}
	}

	static class DateFieldPopulator implements FieldPopulator
	{
		Date value;
		IDatabaseDialect dialect;

		private DateFieldPopulator( Date value, IDatabaseDialect dialect )
		{
			this.value = value;
			this.dialect = dialect;
		}

		@Override
		public void populateField( PreparedStatement statement, int field ) throws SQLException
		{
			// strip the enclosing quote characters of the dialect's constant
			String datetimeConstant = dialect.getDatetimeConstant( value );
			// Drops the first and last character: a constant of length n gives the n-2 characters
			// between them. Fewer than 2 characters throws StringIndexOutOfBoundsException.
			String dateconst2 = datetimeConstant.substring( 0, datetimeConstant.length() - 1 ).substring( 1 );
			statement.setString( field, dateconst2 );
		}
	}
}

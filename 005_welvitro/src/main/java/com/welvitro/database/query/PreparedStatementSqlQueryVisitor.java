/*
 * Turns a query expression tree into SQL text with "?" placeholders, plus an ordered list of
 * populators that each bind one constant into a PreparedStatement. prepare clears the shared sql
 * buffer and populator list, walks the query, and returns both in a descriptor. Each constant
 * appends one "?" and queues one populator, so list order follows placeholder order. String
 * comparisons render each operand in its own visitor so the dialect can wrap the text, then merge
 * their populators.
 */
package com.welvitro.database.query;

import com.welvitro.annotations.NotThreadSafe;
import com.welvitro.database.IDatabaseDialect;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.ListUtils;

@NotThreadSafe
public class PreparedStatementSqlQueryVisitor extends AbstractSqlQueryVisitorBase {
	/**
	 * Renders expr in a fresh visitor with the parent's dialect, so its SQL can be passed to the
	 * dialect before joining the parent's output.
	 */
	private static PreparedStatementSqlQueryVisitor subexpression(
			AbstractSqlQueryVisitorBase parent, IQueryExpression expr) {
		PreparedStatementSqlQueryVisitor visitor = new PreparedStatementSqlQueryVisitor(
				parent.dialect);
		expr.accept(visitor);
		return visitor;
	}

	public PreparedStatementSqlQueryVisitor(IDatabaseDialect dialect) {
		super(dialect);
	}

	/**
	 * Clearing first lets one instance prepare several queries in turn; the instance holds this
	 * state, so calls must not overlap.
	 */
	public PreparedStatementDescriptor prepare(Query query) {
		sql.delete(0, sql.length());
		fieldPopulators.clear();
		query.accept(this);
		return new PreparedStatementDescriptor(sql.toString(),
				ListUtils.unmodifiableList(fieldPopulators));
	}

	@Override
	public Object visit(QueryConstantString expr) {
		sql.append("?");
		fieldPopulators.add(new StringFieldPopulator(expr.getString(), dialect));
		return null;
	}

	@Override
	public Object visit(QueryConstantInteger expr) {
		sql.append("?");
		fieldPopulators.add(new IntegerFieldPopulator(expr.getInteger(),
				dialect));
		return null;
	}

	@Override
	public Object visit(QueryConstantDate expr) {
		sql.append("?");
		fieldPopulators.add(new DateFieldPopulator(expr.getDate(), dialect));
		return null;
	}

	@Override
	public Object visit(QueryComparison expr) {
		String operator = expr.getOperator().getSql();
		if (expr.isStringType()) {
			PreparedStatementSqlQueryVisitor firstExpr = subexpression(this,
					expr.getFirst());
			PreparedStatementSqlQueryVisitor secondExpr = subexpression(this,
					expr.getSecond());
			sql.append(dialect.getStringComparisonExpression(firstExpr.sql
					.toString(), operator, secondExpr.sql.toString()));
			// Populators from the first operand go before the second's, matching placeholder order
			// when the dialect keeps the operands in that order.
			fieldPopulators.addAll(firstExpr.fieldPopulators);
			fieldPopulators.addAll(secondExpr.fieldPopulators);
		} else {
			// For a non-string comparison such as 5 < x, this writes "?", then the operator, then
			// x's SQL, and queues one populator for 5.
			expr.getFirst().accept(this);
			sql.append(operator);
			expr.getSecond().accept(this);
		}
		return null;
	}

	@Override
	public Object visit(QueryIntegerExpr expr) {
		// Integer expressions become SQL text through SqlQueryVisitor and add no populator.
		sql.append(SqlQueryVisitor.getSql(dialect, expr));
		return null;
	}

	private List<FieldPopulator> fieldPopulators = new ArrayList<FieldPopulator>();

	static class IntegerFieldPopulator implements FieldPopulator {
		int value;
		IDatabaseDialect dialect;

		IntegerFieldPopulator(int value, IDatabaseDialect dialect) {
			this.value = value;
			this.dialect = dialect;
		}

		public void populateField(PreparedStatement statement, int field)
				throws SQLException {
			// field is the JDBC parameter index, which starts at 1.
			statement.setInt(field, value);
		}
	}

	static class StringFieldPopulator implements FieldPopulator {
		String value;
		IDatabaseDialect dialect;

		private StringFieldPopulator(String value, IDatabaseDialect dialect) {
			this.value = value;
			this.dialect = dialect;
		}

		public void populateField(PreparedStatement statement, int field)
				throws SQLException {
			statement.setString(field, value);
		}
	}

	static class DateFieldPopulator implements FieldPopulator {
		Date value;
		IDatabaseDialect dialect;

		private DateFieldPopulator(Date value, IDatabaseDialect dialect) {
			this.value = value;
			this.dialect = dialect;
		}

		public void populateField(PreparedStatement statement, int field)
				throws SQLException {
			// Strips the first and last character of the dialect's literal, e.g. "'abc'" (length
			// 5) becomes "'abc" and then "abc", and binds that as a string.
			String datetimeConstant = dialect.getDatetimeConstant(value);
			statement.setString(field,
					datetimeConstant.substring(0,
							datetimeConstant.length() - 1).substring(1));
		}

	}
}

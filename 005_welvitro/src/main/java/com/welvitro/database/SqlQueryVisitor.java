/*
 * Turns a tree of query expressions into SQL text by visiting it. getSql starts a fresh buffer and
 * dispatches the root through visitGeneric; each visit method appends its fragment to that buffer
 * and returns null. Anything dialect-specific (constants, table names, modulo, LIKE, string
 * comparison) comes from the connection's dialect. Some dialect calls need an operand as a
 * finished string rather than appended text, so those operands are rendered by a separate visitor
 * on the same connection. A call to getSql replaces the buffer, so running two calls on one
 * instance at once would discard output.
 */
package com.welvitro.database;

import com.welvitro.database.query.IQueryExpression;
import com.welvitro.database.query.IQueryVisitor;
import com.welvitro.database.query.Query;
import com.welvitro.database.query.QueryBinaryOperator;
import com.welvitro.database.query.QueryBooleanAnd;
import com.welvitro.database.query.QueryBooleanOr;
import com.welvitro.database.query.QueryComparison;
import com.welvitro.database.query.QueryConstantDate;
import com.welvitro.database.query.QueryConstantInteger;
import com.welvitro.database.query.QueryConstantString;
import com.welvitro.database.query.QueryField;
import com.welvitro.database.query.QueryIfSpecifiedBoolean;
import com.welvitro.database.query.QueryIntegerExpr;
import com.welvitro.database.query.QueryLike;
import com.welvitro.database.query.QueryList;
import com.welvitro.database.query.QueryOrdering;
import com.welvitro.database.query.QueryTable;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Generates SQL strings that can be handed to DatabaseConnection objects to execute
 * boolean <code>IQueryExpression</code> expressions.
 */
public class SqlQueryVisitor extends IQueryVisitor {

    public SqlQueryVisitor(DatabaseConnection conn) {
        this.conn = conn;
    }

    /**
     * Returns the SQL for the specified expression.
     */
    public String getSql(IQueryExpression expr) {
        // A new buffer on every call lets the same visitor be reused for successive expressions.
        sql = new StringBuffer(1024);
        visitGeneric(expr);
        return sql.toString();
    }

    /**
     * Use a new SqlVisitor.
     */
    private static String getSql(SqlQueryVisitor visitor, IQueryExpression expr) {
        // Renders the sub-expression into its own buffer so its text can be passed to a dialect
        // function instead of being appended to this visitor's output.
        return new SqlQueryVisitor(visitor.conn).getSql(expr);
    }

    /**
     * Joins operands with the joiner inside one pair of parentheses. An unspecified
     * QueryIfSpecifiedBoolean is skipped, and a specified one is replaced by its inner expression.
     * For example, AND over (a, unspecified, b) gives "(a AND b)".
     */
    private Object visitBinaryOperator(QueryBinaryOperator expr, String joiner,
                                       String noArgValue) {
        List operands = expr.getOperands();
        if (operands.size() == 0) {
            sql.append(noArgValue);
            return null;
        }
        int numEmitted = 0;
        for (Iterator iter = operands.iterator(); iter.hasNext();) {
            IQueryExpression element = (IQueryExpression) iter.next();
            if (element instanceof QueryIfSpecifiedBoolean) {
                QueryIfSpecifiedBoolean ifSpec = (QueryIfSpecifiedBoolean) element;
                if (!ifSpec.isSpecified())
                    continue; // don't include elements with unspecified booleans

                element = ifSpec.getInner();
            }

            if (numEmitted == 0) {
                sql.append('(');
            } else {
                sql.append(joiner);
            }

            visitGeneric(element);

            numEmitted += 1;
        }
        // Even a non-empty operand list can emit nothing if every element was skipped; noArgValue
        // then stands in for the whole group.
        if (numEmitted > 0) {
            sql.append(')');
        } else {
            sql.append(noArgValue);
        }
        return null;
    }

    @Override
    public Object visit(QueryConstantString expr) {
        sql.append(DatabaseUtils.getSqlConstant(conn.getDialect(), expr.getFieldInfo(), expr
                .getString()));
        return null;
    }

    @Override
    public Object visit(QueryConstantInteger expr) {
        sql.append(conn.getDialect().getIntegerConstant(expr.getInteger()));
        return null;
    }

    @Override
    public Object visit(QueryConstantDate expr) {
        Date date = expr.getDate();
        sql.append(conn.getDialect().getDateConstant(date));
        return null;
    }

    @Override
    public Object visit(QueryBooleanAnd expr) {
        // With no emitted operands, AND becomes the dialect's true constant and so does not
        // restrict the query.
        return visitBinaryOperator(expr, " AND ", conn.getDialect().getSqlConstantTrue());
    }

    @Override
    public Object visit(QueryBooleanOr expr) {
        // With no emitted operands, OR also becomes the true constant, so dropping every optional
        // term leaves the filter unrestricted.
        return visitBinaryOperator(expr, " OR ", conn.getDialect().getSqlConstantTrue());
    }

    @Override
    public Object visit(QueryIntegerExpr expr) {
        // Operator codes 1 to 5 map to plus, minus, times, divide and modulo; any other code
        // throws. An empty operand list renders as "0".
        switch (expr.getOperator()) {
            case 1: // plus
                visitBinaryOperator(expr, "+", "0");
                break;
            case 2: // minus
                visitBinaryOperator(expr, "-", "0");
                break;
            case 3: // times
                visitBinaryOperator(expr, "*", "0");
                break;
            case 4: // divide
                visitBinaryOperator(expr, "/", "0");
                break;
            case 5: // modulo
                // Modulo doesn't really work with more than two operands...
                if (expr.getOperands().size() != 2) {
                    visitBinaryOperator(expr, "%", "0");
                    break;
                }
                IQueryExpression lhs = (IQueryExpression) expr.getOperands().get(0);
                IQueryExpression rhs = (IQueryExpression) expr.getOperands().get(1);
                sql.append(conn.getDialect().getModuloFunction(getSql(this, lhs), getSql(this, rhs)));
                break;
            default:
                throw new IllegalArgumentException("SQL Query Operator object not one of the known operator types");
        }
        return null;
    }

    @Override
    public Object visit(QueryLike expr) {
        // Only a constant string pattern is accepted; anything else throws, and the rendered
        // pattern appears in the message.
        if (!(expr.getPattern() instanceof QueryConstantString))
            throw new IllegalArgumentException("QueryLike: only constant LIKE patterns are legal; you supplied: " + getSql(this, expr
                    .getPattern()));

        String pattern = ((QueryConstantString) expr.getPattern()).getString();
        // The base is passed already rendered and the pattern raw, so the dialect builds the whole
        // LIKE clause, including any escaping.
        sql.append(conn.getDialect().escapeForLike(getSql(this, expr.getBase()), pattern));
        return null;
    }

    @Override
    public Object visit(QueryTable expr) {
        sql.append(conn.getDialect().getNormalizedTableName(expr.getTableName()));
        return null;
    }

    @Override
    public Object visit(QueryField expr) {
        // The root normalized name prefixes the column, while the field-specific normalized name
        // is what appendFieldName receives. The output has the form table, a dot, then the field.
        String dbTableNameRoot = conn.getDialect().getNormalizedTableName(expr.getTable()
                .getTableName());
        String dbTableName = conn.getDialect().getNormalizedTableNameForFields(expr.getTable()
                .getTableName());
        sql.append(dbTableNameRoot).append('.');
        DatabaseConnection.appendFieldName(sql, dbTableName, expr.getFieldName());
        return null;
    }

    @Override
    public Object visit(QueryOrdering expr) {
        visitGeneric(expr.getField());
        // Only descending order is marked; ascending relies on the SQL default.
        if (!expr.isAscending())
            sql.append(" DESC");

        return null;
    }

    @Override
    public Object visit(QueryComparison expr) {
        String operator;
        // Comparison codes 0 to 5 map to =, <>, >, <, >= and <=; any other code throws.
        switch (expr.getOperator()) {
            case 0:
                operator = "=";
                break;
            case 1:
                operator = "<>";
                break;
            case 2:
                operator = ">";
                break;
            case 3:
                operator = "<";
                break;
            case 4:
                operator = ">=";
                break;
            case 5:
                operator = "<=";
                break;
            default:
                throw new IllegalArgumentException("SQL Query Comparison object not one of the known operator types");
        }
        // String comparisons are built by the dialect from both pre-rendered sides. Other
        // comparisons are written inline with no spaces, e.g. "T.F>5".
        if (expr.isStringType()) {
            sql.append(conn.getDialect().getStringComparisonExpression(getSql(this, expr.getFirst()),
                    operator, getSql(this, expr.getSecond())));
        } else {
            visitGeneric(expr.getFirst());
            sql.append(operator);
            visitGeneric(expr.getSecond());
        }

        return null;
    }

    @Override
    public Object visit(QueryList expr) {
        boolean firstTime = true;
        // Elements are separated by commas with none before the first; an empty list appends
        // nothing.
        for (Iterator iter = expr.getList().iterator(); iter.hasNext();) {
            IQueryExpression el = (IQueryExpression) iter.next();
            if (firstTime) {
                firstTime = false;
            } else {
                sql.append(',');
            }
            visitGeneric(el);
        }
        return null;
    }

    @Override
    public Object visit(Query query) {
        sql.append("SELECT ");
        // A count query replaces the select list with COUNT(1), so the distinct flag is not used
        // in that case.
        if (query.isCountOf()) {
            sql.append("COUNT(1) ");
        } else {
            if (query.isDistinct())
                sql.append("DISTINCT ");
            visit(query.getSelectClauses());
        }
        sql.append(" FROM ");
        visit(query.getTableClauses());
        // WHERE is appended unconditionally, so the where clauses have to render some condition.
        sql.append(" WHERE ");
        visit(query.getWhereClauses());

        // ORDER BY is written only when at least one ordering exists.
        if (query.getOrderByClauses().getList().size() > 0) {
            sql.append(" ORDER BY ");
            visit(query.getOrderByClauses());
        }
        return null;
    }

    /**
     * The connection supplies the dialect and is shared with every sub-visitor created by the
     * static getSql.
     */
    private DatabaseConnection conn;
    private StringBuffer sql;
}

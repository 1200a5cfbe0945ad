/*
 * Renders a query expression tree as a readable, SQL-like string for debugging. Each node's accept
 * calls back the matching visit here, which renders its children the same way and returns the
 * text. Nodes with several operands go through the two-argument visitMulti, which wraps them in
 * parentheses with a joiner between them. Nodes not overridden here fall back to the inherited
 * rules, which end in the "[unknown]" or "[unknown-multi]" values below. The visitor keeps no
 * state, so one shared instance serves every call.
 */
package com.welvitro.database.query;

import java.util.List;

/**
 * QueryVisitorDisplay converts an IQueryExpression to a debugging string.
 */
public class QueryVisitorDisplay extends QueryVisitorRecursiveProperty {
    static public String getDebuggingDisplay(IQueryExpression expr) {
        // The result goes through toString because the visit for a date constant returns the Date
        // object itself, not text.
        return expr.accept(visitorSingleton).toString();
    }

    private static final QueryVisitorDisplay visitorSingleton = new QueryVisitorDisplay();

    @Override
    public Object getDefaultValue() {
        return "[unknown]";
    }

    @Override
    public Object visitMulti(List<IQueryExpression> list) {
        return "[unknown-multi]";
    }

    /**
     * Joins the rendered operands: operands 1, 2, 3 with joiner " AND " give "(1 AND 2 AND 3)",
     * and an empty list gives "()".
     */
    public Object visitMulti(List<IQueryExpression> operands, String joiner) {
        StringBuffer result = new StringBuffer();
        result.append('(');
        boolean firstTime = true;
        for (IQueryExpression element: operands) {
            if (firstTime) {
                firstTime = false;
            } else {
                result.append(joiner);
            }
            result.append(element.accept(this));
        }
        result.append(')');
        return result.toString();
    }

    @Override
    public Object visit(QueryConstantString expr) {
        return "\"" + expr.getString() + "\"";
    }

    @Override
    public Object visit(QueryConstantInteger expr) {
        return String.valueOf(expr.getInteger());
    }

    @Override
    public Object visit(QueryConstantDate expr) {
        return expr.getDate();
    }

    @Override
    public Object visit(QueryComparison expr) {
        String op = expr.getOperator().getSql();
        return visitMulti(expr.getOperands(), op);
    }

    @Override
    public Object visit(QueryBooleanAnd expr) {
        return visitMulti(expr.getOperands(), " AND ");
    }

    @Override
    public Object visit(QueryBooleanOr expr) {
        return visitMulti(expr.getOperands(), " OR ");
    }

    @Override
    public Object visit(QueryIntegerExpr expr) {
        return visitMulti(expr.getOperands(), expr.getOperator().toString());
    }

    @Override
    public Object visit(QueryNot expr) {
        return "NOT (" + expr.getOperand().accept(this) + ")";
    }

    @Override
    public Object visit(QueryList expr) {
        return visitMulti(expr.getList(), ",");
    }

    @Override
    public Object visit(QueryLike expr) {
        return expr.getBase().accept(this) + " LIKE " + expr.getPattern().accept(this);
    }

    @Override
    public Object visit(QueryTable expr) {
        String name = expr.getTableName();
        int lastDot = name.lastIndexOf('.');
        if (lastDot >= 0 && name.endsWith("Data")) {
            // Shortens a qualified name that ends in "Data", so "a.b.FooData" becomes "Foo". A
            // name without a dot, or without that suffix, stays whole.
            name = name.substring(lastDot + 1, name.length() - 4);
        }
        return name;
    }

    @Override
    public Object visit(QueryField expr) {
        // Calls visit directly so the table name is shortened the same way, e.g. "Foo.id".
        return visit(expr.getTable()) + "." + expr.getFieldName();
    }

    @Override
    public Object visit(QueryVariable expr) {
        String value = expr.getValue() == null ? "NULL" : expr.getValue().accept(this).toString();
        return "{" + expr.getToken() + "=" + value + "}";
    }

    @Override
    public Object visit(QueryIfSpecifiedBoolean expr) {
        // Unlike the inherited rule, this shows the inner expression even when it is not
        // specified.
        return expr.getInner().accept(this);
    }

    @Override
    public Object visit(Query query) {
        String distinct = query.isDistinct() ? "DISTINCT " : "";
        // Each clause renders in parentheses, and all four keywords appear even when a clause is
        // empty, e.g. "WHERE ()".
        return ("SELECT " + distinct + visit(query.getSelectClauses()))
                + " FROM " + visit(query.getTableClauses())
                + " WHERE " + visit(query.getWhereClauses())
                + " ORDER BY " + visit(query.getOrderByClauses());
    }
}

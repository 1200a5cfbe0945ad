package com.welvitro.database.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * QueryVisitorRecursiveProperty computes interesting properties of IQueryExpressions that are defined on atoms and
 * which need to be aggregated across a Query.
 */
public abstract class QueryVisitorRecursiveProperty extends QueryVisitor {
    /**
     * Visit a list of IQueryExpressions, returning some aggregation of the properties of the list.
     * @param list the list to visit
     * @return the result of visiting the terms in the list.
     */
    abstract public Object visitMulti(List<IQueryExpression> list);

    /**
     * Get the default value for properties that can't easily be derived.
     * @return default value
     */
    abstract public Object getDefaultValue();

    /**
     * Composite nodes only pass their direct operands to visitMulti. Recursing into them is left
     * to visitMulti.
     */
    @Override
    public Object visit(QueryBooleanAnd expr) {
        return visitMulti(expr.getOperands());
    }

    @Override
    public Object visit(QueryBooleanOr expr) {
        return visitMulti(expr.getOperands());
    }

    @Override
    public Object visit(QueryComparison expr) {
        return visitMulti(expr.getOperands());
    }

    @Override
    public Object visit(QueryIntegerExpr expr) {
        return visitMulti(expr.getOperands());
    }

    @Override
    public Object visit(QueryList expr) {
        return visitMulti(expr.getList());
    }

    @Override
    public Object visit(QueryIn expr) {
        // IN is treated as two operands, base and inList, and inList is itself a QueryList.
        return visitMulti(Arrays.asList(expr.getBase(), expr.getInList()));
    }

    @Override
    public Object visit(QueryNot expr) {
        // The operand of NOT is not visited, so nothing inside a NOT adds to the aggregate.
        return getDefaultValue();
    }

    @Override
    public Object visit(QueryLike expr) {
        return visitMulti(Arrays.asList(expr.getBase(), expr.getPattern()));
    }

    /**
     * Atoms carry no property of their own and return the default.
     */
    @Override
    public Object visit(QueryConstantDate expr) {
        return getDefaultValue();
    }

    @Override
    public Object visit(QueryConstantInteger expr) {
        return getDefaultValue();
    }

    @Override
    public Object visit(QueryConstantString expr) {
        return getDefaultValue();
    }

    @Override
    public Object visit(QueryField expr) {
        return getDefaultValue();
    }

    @Override
    public Object visit(QueryTable expr) {
        return getDefaultValue();
    }

    @Override
    public Object visit(QueryOrdering expr) {
        return getDefaultValue();
    }

    @Override
    public Object visit(Query expr) {
        // Children are gathered one level deep in the order select, FROM, WHERE, ORDER BY. WHERE
        // operands are taken raw, so unspecified optional clauses are included.
        ArrayList<IQueryExpression> list = new ArrayList<IQueryExpression>();
        list.addAll(expr.getSelectClauses().getList());
        list.addAll(expr.getTableClauses().getList());
        list.addAll(expr.getWhereClauses().getOperands());
        list.addAll(expr.getOrderByClauses().getList());
        return visitMulti(list);
    }
}

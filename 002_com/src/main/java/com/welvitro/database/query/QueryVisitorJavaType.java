/*
 * Computes the Java class an expression yields, and Query.getSelectTypes uses it to get one type
 * per selected column. Logical nodes map to Boolean, comparisons and integer expressions to
 * Integer, constants to their value class, a field to its declared type and lists to List. Tables
 * and orderings fall back to Object, and a whole query goes through the inherited visitMulti and
 * so gets List.
 */
package com.welvitro.database.query;

import java.util.Date;
import java.util.List;

/**
 * QueryVisitorJavaType computes the java type of an IQueryExpression.
 */
public class QueryVisitorJavaType extends QueryVisitorRecursiveProperty {
    static public Class<?> getType(IQueryExpression expr) {
        // This may return null, because the inherited rules return null for an unspecified
        // optional expression or for a variable with no value.
        return (Class<?>)expr.accept(singleton);
    }

    private static final QueryVisitorJavaType singleton = new QueryVisitorJavaType();

    @Override
    public Object visitMulti(List<IQueryExpression> list) {
        return List.class;
    }

    @Override
    public Object getDefaultValue() {
        return Object.class;
    }

    @Override
    public Object visit(QueryBooleanAnd expr) {
        return Boolean.class;
    }

    @Override
    public Object visit(QueryBooleanOr expr) {
        return Boolean.class;
    }

    @Override
    public Object visit(QueryComparison expr) {
        return Integer.class;
    }

    @Override
    public Object visit(QueryIntegerExpr expr) {
        return Integer.class;
    }

    @Override
    public Object visit(QueryIn expr) {
        return Boolean.class;
    }

    @Override
    public Object visit(QueryNot expr) {
        return Boolean.class;
    }

    @Override
    public Object visit(QueryLike expr) {
        return Boolean.class;
    }

    @Override
    public Object visit(QueryList expr) {
        return List.class;
    }

    @Override
    public Object visit(QueryConstantDate expr) {
        return Date.class;
    }

    @Override
    public Object visit(QueryConstantInteger expr) {
        return Integer.class;
    }

    @Override
    public Object visit(QueryConstantString expr) {
        return String.class;
    }

    @Override
    public Object visit(QueryField expr) {
        return expr.getJavaType();
    }
}

package com.welvitro.database.query;

import java.util.Date;
import java.util.List;

/**
 * a visitor to retrieve the result type of an expression.
 */
public class QueryVisitorJavaType extends QueryVisitorRecursiveProperty
{
    /**
     * retrieve a java class object that corresponds to the resulting value of this expression. Each
     * expression will generate a value (for constant expressions this is the obvious result type;
     * for field expressions, this is the field data type; for combination operators, this is the
     * type associated with the operator e.g., a boolean result or integer result, etc.
     *
     * @param expr the expression to query
     * @return one of the unambiguous types e.g., Integer or String or Date or List or Boolean.
     */
    public static Class getType(IQueryExpression expr)
    {
        // Expressions with no override here fall back to Object.class.
        return (Class) singleton.visitGeneric(expr);
    }

    /**
     * Holds no state; one instance serves all lookups.
     */
    private static final QueryVisitorJavaType singleton = new QueryVisitorJavaType();

    /**
     * retrieve the type result of a multi-operator expression. This present type is LIST.
     * @param operands a list of expressions to be included in the multi-operation
     * @return a unique and unambiguous Java type object
     */
    @Override
    public Object visitMulti(
            List<IQueryExpression> operands
    )
    {
        // Any expression that reaches visitMulti, including a whole Query through the inherited
        // traversal, reports List.class.
        return List.class;
    }

    /**
     * retrieve the default value when no overriding response was provided.
     * @return Object.class
     */
    @Override
    public Object getDefaultValue()
    {
        return Object.class;
    }

    /**
     * Operator results are fixed by the node kind and operand types are never inspected, so (a +
     * b) reports Integer whatever a and b are.
     */
    @Override
    public Object visit(QueryBooleanAnd op)
    {
        return Boolean.class;
    }


    @Override
    public Object visit(QueryBooleanOr op)
    {
        return Boolean.class;
    }

    @Override
    public Object visit(QueryComparison op)
    {
        return Integer.class;
    }

    @Override
    public Object visit(QueryIntegerExpr op)
    {
        return Integer.class;
    }

    @Override
    public Object visit(QueryLike like)
    {
        return Boolean.class;
    }

    @Override
    public Object visit(QueryList list)
    {
        return List.class;
    }

    @Override
    public Object visit(QueryConstantDate date)
    {
        return Date.class;
    }

    @Override
    public Object visit(QueryConstantInteger integer)
    {
        return Integer.class;
    }

    @Override
    public Object visit(QueryConstantString string)
    {
        return String.class;
    }

    /**
     * on a field expression, return the Java type of the field.
     * @param field the field in question.
     * @return the Java type object of the field.
     */
    @Override
    public Object visit(QueryField field)
    {
        // The type comes from the field itself, not from its table.
        return field.getJavaType();
    }
}

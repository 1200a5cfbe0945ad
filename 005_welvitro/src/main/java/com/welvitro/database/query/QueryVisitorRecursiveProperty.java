package com.welvitro.database.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * a Visitor object used to recurse through a tree of expressions to locate or compute the
 * portion of interest to the visitor. This base object simply recurses and visits child
 * operations, leaving the combination of results and the default value to subclasses
 */
public abstract class QueryVisitorRecursiveProperty extends IQueryVisitor
{
    /**
     * visit (abstract method) a multi-operator expression e.g., an infix boolean expression like
     * "(a < b) AND (x > y)" or a list of expressions e.g., "a,b,c,d"
     * @param operands a list of expressions to be included in the multi-operation
     * @return an undefined object to be filled in by a value provided by children.
     */
    abstract public Object visitMulti(List<IQueryExpression> operands);

    /**
     * provide a default value if none of the children provided an overriding response e.g.,
     * a default response value like zero or null or something related to the context in question.
     * @return a default response value instead of a fully functional value.
     */
    abstract public Object getDefaultValue();

    @Override
    public Object visit(QueryBooleanAnd op)
    {
        return visitMulti(op.getOperands());
    }

    @Override
    public Object visit(QueryBooleanOr op)
    {
        return visitMulti(op.getOperands());
    }

    @Override
    public Object visit(QueryComparison op)
    {
        return visitMulti(op.getOperands());
    }

    @Override
    public Object visit(QueryIntegerExpr op)
    {
        return visitMulti(op.getOperands());
    }

    @Override
    public Object visit(QueryList list)
    {
        return visitMulti(list.getList());
    }

    @Override
    public Object visit(QueryLike like)
    {
        // The base is listed before the pattern; scan visitors stop at the first non-null result,
        // so the base is checked first.
        return visitMulti(Arrays.asList(new IQueryExpression[]{like.getBase(), like.getPattern()}));
    }

    /**
     * Leaves do not recurse and just yield the subclass default.
     */
    @Override
    public Object visit(QueryConstantDate date)
    {
        return getDefaultValue();
    }

    @Override
    public Object visit(QueryConstantInteger integer)
    {
        return getDefaultValue();
    }

    @Override
    public Object visit(QueryConstantString string)
    {
        return getDefaultValue();
    }

    /**
     * A summary is transparent: the result is whatever its wrapped expression produces.
     */
    public Object visit(QuerySummary summary)
    {
        return visitGeneric(summary.getExpression());
    }

    @Override
    public Object visit(QueryField field)
    {
        return getDefaultValue();
    }


    @Override
    public Object visit(QueryTable table)
    {
        return getDefaultValue();
    }


    /**
     * The ordering's contents are not visited, so scans never look inside ORDER BY entries.
     */
    @Override
    public Object visit(QueryOrdering ordering)
    {
        return getDefaultValue();
    }

    /**
     * recursively visit all expressions contained in a query
     *
     * @param query the query in question
     */
    @Override
    public Object visit(Query query)
    {
        // Clauses are flattened into a fresh list in the fixed order select, table, where, order
        // by, so scan visitors report the first hit in that order. The where clause contributes
        // its operands, the others their list entries.
        ArrayList<IQueryExpression> list = new ArrayList<IQueryExpression>();

        list.addAll(query.getSelectClauses().getList());
        list.addAll(query.getTableClauses().getList());
        list.addAll(query.getWhereClauses().getOperands());
        list.addAll(query.getOrderByClauses().getList());

        return visitMulti(list);
    }
}

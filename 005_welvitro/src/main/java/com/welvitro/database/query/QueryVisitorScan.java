package com.welvitro.database.query;

import java.util.List;

/**
 * a Visitor object used to recurse through a tree of expressions to locate or compute the
 * portion of interest to the visitor. This scan algorithm terminates when details are discovered
 */
public class QueryVisitorScan extends QueryVisitorRecursiveProperty
{
    /**
     * retrieve a default value when none of the visit operators returned overriding response.
     * @return a null
     */
    @Override
    public Object getDefaultValue()
    {
        // Null means nothing was found here and lets the scan continue, so a visitor can never
        // report null as a hit.
        return null;
    }

    /**
     * recursively visit all operands but return as soon as one operator returns an overriding response
     * @param operands a list of expressions to be included in the multi-operation
     * @return the overriding result as a stopping point which might be anything that is non-null.
     */
    @Override
    public Object visitMulti(List<IQueryExpression> operands)
    {
        // Stops at the first non-null operand result; an empty list, or all-null results, yields
        // null.
        Object result = null;
        for(IQueryExpression op : operands)
        {
            result = op.accept(this);
            if (result != null)
                break;
        }
        return result;
    }

    /**
     * visit a nullable type wrapper by scanning its inner expression.
     *
     * @param nullable a wrapper around the type
     * @return the result of visiting the inner expression
     */
    @Override
    public Object visit(QueryIfSpecifiedBoolean nullable)
    {
        // The wrapper is transparent; its inner expression is scanned as if it stood in its place.
        return nullable.getInner().accept(this);
    }
}

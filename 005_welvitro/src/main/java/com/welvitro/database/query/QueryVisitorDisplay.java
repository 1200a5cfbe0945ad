package com.welvitro.database.query;

import java.util.List;

/**
 * a visitor pattern object to write-out a display form of the query, for debugging or
 * for verifying the query content and structure
 */
public class QueryVisitorDisplay extends QueryVisitorRecursiveProperty
{
    /**
     * Holds no state, so one instance serves all calls.
     */
    private static final QueryVisitorDisplay visitorSingleton = new QueryVisitorDisplay();

    /**
     * retrieve an output object used to display the Query object in a string. Useful for previews
     * or for debugging support where a quick look is all that is wanted.
     *
     * @param expr the query object in question
     * @return display representation of the query object as a String.
     */
    public static String getDebuggingDisplay(IQueryExpression expr)
    {
        // Date constants come back as Date objects, so toString turns every result into its
        // display text.
        return visitorSingleton.visitGeneric(expr).toString();
    }

    /**
     * construct the base default response for the default-value
     * @return a default response value instead of a fully functional value.
     */
    @Override
    public Object getDefaultValue()
    {
        return "[unknown]";
    }

    /**
     * construct an output for multiple operands without a known joiner. This operator just
     * renders a highly generic label instead of actual values.
     * @param operands a list of operands
     * @return a generic label string.
     */
    @Override
    public Object visitMulti(List<IQueryExpression> operands)
    {
        return "[unknown-multi]";
    }

    /**
     * since all multi-operations are basically standard infix expressions like
     * (x + y + z) or (value < 10 and value > 0), this auxiliary fn allows rendering
     * with an arbitrary infix operator on the given list of arguments.
     * @param operands a list of expressions to render in infix operator form. Each object
     * should be a fully-qualified expression.
     * @param joiner the string representing the infix operator as a joiner/separator between
     * the elements.
     * @return a constructed string value.
     */
    public Object visitMulti(List<IQueryExpression> operands, String joiner)
    {
        // Operands a, b, c with joiner " AND " render as "(a AND b AND c)"; an empty list renders
        // as "()". The joiner goes only between elements, never before the first.
        StringBuffer result = new StringBuffer();
        boolean firstTime = true;

        result.append('(');
        for (IQueryExpression element : operands)
        {
            if (firstTime)
                firstTime = false;
            else
                result.append(joiner);

            result.append(visitGeneric(element));
        }
        result.append(')');

        return result.toString();
    }

    /**
     * provide a literal string value for the string.
     * @param item the string in question
     * @return a quoted string literal
     */
    @Override
    public Object visit(QueryConstantString item)
    {
        return "\"" + item.getString() + "\"";
    }

    /**
     * provide a literal string value for the integer.
     * @param item the integer in question
     * @return the integer as a string label
     */
    @Override
    public Object visit(QueryConstantInteger item)
    {
        return String.valueOf(item.getInteger());
    }

    /**
     * provide a literal object for the date.
     * @param item the date in question
     * @return the current value
     */
    @Override
    public Object visit(QueryConstantDate item)
    {
        // The Date object itself is returned; it becomes text through toString wherever it is
        // appended or concatenated.
        return item.getDate();
    }

    @Override
    public Object visit(QueryComparison op)
    {
        String operatorString = "";

        // Comparison codes run 0 to 5, and any other code throws instead of rendering. Operators
        // get no spaces, so code 4 on x and 10 renders "(x>=10)".
        switch (op.getOperator())
        {
            case 0:
                operatorString = "=";
                break;
            case 1:
                operatorString = "<>";
                break;
            case 2:
                operatorString = ">";
                break;
            case 3:
                operatorString = "<";
                break;
            case 4:
                operatorString = ">=";
                break;
            case 5:
                operatorString = "<=";
                break;

            default:
                throw new IllegalArgumentException("SQL Query Comparison object not one of the known operator types");
        }

        return visitMulti(op.getOperands(), operatorString);
    }

    @Override
    public Object visit(QueryBooleanAnd op)
    {
        return visitMulti(op.getOperands(), " AND ");
    }

    @Override
    public Object visit(QueryBooleanOr op)
    {
        return visitMulti(op.getOperands(), " OR ");
    }

    @Override
    public Object visit(QueryIntegerExpr op)
    {
        // Arithmetic codes run 1 to 5, unlike comparisons, which start at 0; code 0 or anything
        // above 5 throws.
        switch (op.getOperator())
        {
            case 1:
                return visitMulti(op.getOperands(), "+");
            case 2:
                return visitMulti(op.getOperands(), "-");
            case 3:
                return visitMulti(op.getOperands(), "*");
            case 4:
                return visitMulti(op.getOperands(), "/");
            case 5:
                return visitMulti(op.getOperands(), "%");

            default:
                throw new IllegalArgumentException("SQL Query Operator object not one of the known operator types");
        }
    }

    @Override
    public Object visit(QueryList list)
    {
        // A list renders in parentheses with plain commas, e.g. "(a,b,c)".
        return visitMulti(list.getList(), ",");
    }

    @Override
    public Object visit(QueryLike like)
    {
        // No parentheses are added around the result, e.g. name LIKE "a%".
        return visitGeneric(like.getBase()) + " LIKE " + visitGeneric(like.getPattern());
    }

    @Override
    public Object visit(QueryTable table)
    {
        String result = table.getTableName();
        // "com.example.UserData" renders as "User"; a name lacking either a dot or the "Data"
        // suffix is shown unchanged.
        int index = result.lastIndexOf('.');
        // strip the package prefix and the "Data" suffix from qualified table class names
        if (index >= 0 && result.endsWith("Data"))
            result = result.substring(index + 1, result.length() - 4);

        return result;
    }

    @Override
    public Object visit(QueryField field)
    {
        // Calls the table overload directly so the field gets the same shortened table name, e.g.
        // "User.id".
        String result = visit(field.getTable()) + "." + field.getFieldName();
        return result;
    }

    @Override
    public Object visit(QueryVariable var)
    {
        // An unbound variable renders as {token=NULL}, a bound one as, e.g., {limit=10}.
        String str =  ((var.getValue() == null) ? "NULL" : visitGeneric(var.getValue()).toString());
        return "{" + var.getToken() + "=" + str + "}";
    }

    @Override
    public Object visit(QueryIfSpecifiedBoolean nullable)
    {
        // The wrapper adds nothing to the display; only the inner expression is shown.
        return visitGeneric(nullable.getInner());
    }

    /**
     * render a query as a series of SELECT, FROM, WHERE and ORDER BY with all
     * specified individual components.
     *
     * @param query the SQL query in question
     * @return a string representation of the SQL object as a whole.
     */
    @Override
    public Object visit(Query query)
    {
        String joinerDistinct = query.isDistinct() ? "DISTINCT " : "";

        // All four keywords are always written, even when a clause has no entries.
        return "SELECT " + joinerDistinct + visit(query.getSelectClauses()) +
                " FROM " + visit(query.getTableClauses()) +
                " WHERE " + visit(query.getWhereClauses()) +
                " ORDER BY " + visit(query.getOrderByClauses());
    }
}

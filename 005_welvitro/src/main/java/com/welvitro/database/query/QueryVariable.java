package com.welvitro.database.query;

/**
 * a query variable is an expression associated with a token string. It may be present in queries as
 * an expression. Values would substitute for these when binding variable values.
 */
final public class QueryVariable implements IQueryExpression
{
    private String token;
    private IQueryExpression value;

    /**
     * constructor based on unique identifying token and default expression value
     * @param token the unique identifying token
     * @param value an unbound default expression to be used if none other are bound.
     */
    public QueryVariable(String token, IQueryExpression value)
    {
        this.token = token;
        this.value = value;
    }

    /**
     * retrieve the identifying token for this variable
     * @return the string token for this variable
     */
    public String getToken()
    {
        return this.token;
    }

    /**
     * retrieve the expression for this variable
     * @return the expression
     */
    public IQueryExpression getValue()
    {
        return this.value;
    }

    /**
     * set the value expression for this variable
     * @param value the expression to be substituted
     */
    public void setValue(IQueryExpression value)
    {
        this.value = value;
    }


    /**
     * visitor pattern for locating a query variable by token
     */
    private static class VariableFinderVisitor extends QueryVisitorScan
    {
        private String token;

        /**
         * construct an object with the given token
         * @param token the token to look for
         */
        public VariableFinderVisitor(String token)
        {
            this.token = token;
        }

        @Override
        public Object visit(QueryVariable expr)
        {
            // A match is returned as a non-null result, which stops the scan at the first variable
            // with this token; this override does not search inside a variable's bound value.
            if (expr.getToken().equals(this.token))
                return expr;

            return null;
        }
    }

    private static class VisitorClearAllVariables extends QueryVisitorScan
    {
        @Override
        public Object visit(QueryVariable expr)
        {
            // Returning null keeps the scan going, so every variable in the tree is unbound, not
            // just the first one reached.
            expr.setValue(null);
            return null;
        }
    }

    /**
     * search a query for a variable by token
     * @param expr the query to search
     * @param token the token to search for
     * @return the variable found if found or null
     */
    public static QueryVariable getVariableByName(IQueryExpression expr, String token)
    {
        // Yields the first variable with a matching token in scan order, or null when none
        // matches.
        return (QueryVariable) expr.accept(new VariableFinderVisitor(token));
    }

    /**
     * The visitor holds no fields, so one shared instance serves every call.
     */
    private static final VisitorClearAllVariables visitorClearSingleton  = new VisitorClearAllVariables();

    /**
     * clear all bound variables from a given query
     * @param expr the query to search
     */
    public static void clearAll(IQueryExpression expr)
    {
        expr.accept(visitorClearSingleton);
    }

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}
}

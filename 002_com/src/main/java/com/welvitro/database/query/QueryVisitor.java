package com.welvitro.database.query;

/**
 * Base class for visitors of trees with @link IQueryExpression nodes.
 */
public abstract class QueryVisitor {
    /** Visit a @link QueryConstantString node.
     * @param expr the node to visit.
     * @return the result of visiting the node.
     */
    abstract public Object visit(QueryConstantString expr);
    /** Visit a @link QueryConstantInteger node.
     * @param expr the node to visit.
     * @return the result of visiting the node.
     */
    abstract public Object visit(QueryConstantInteger expr);
    /** Visit a @link QueryConstantDate node.
     * @param expr the node to visit.
     * @return the result of visiting the node.
     */
    abstract public Object visit(QueryConstantDate expr);
    /** Visit a @link QueryComparison node.
     * @param expr the node to visit.
     * @return the result of visiting the node.
     */
    abstract public Object visit(QueryComparison expr);
    /** Visit a @link QueryBooleanAnd node.
     * @param expr the node to visit.
     * @return the result of visiting the node.
     */
    abstract public Object visit(QueryBooleanAnd expr);
    /** Visit a @link QueryBooleanOr node.
     * @param expr the node to visit.
     * @return the result of visiting the node.
     */
    abstract public Object visit(QueryBooleanOr expr);
    /** Visit a @link QueryIntegerExpr node.
     * @param expr the node to visit.
     * @return the result of visiting the node.
     */
    abstract public Object visit(QueryIntegerExpr expr);
    /** Visit a @link QueryLike node.
     * @param expr the node to visit.
     * @return the result of visiting the node.
     */
    abstract public Object visit(QueryLike expr);
    /** Visit a @link QueryIn node.
     * @param expr the node to visit.
     * @return the result of visiting the node.
     */
    abstract public Object visit(QueryIn expr);
    /** Visit a @link QueryNot node.
     * @param expr the node to visit.
     * @return the result of visiting the node.
     */
    abstract public Object visit(QueryNot expr);
    /** Visit a @link QueryList node.
     * @param expr the node to visit.
     * @return the result of visiting the node.
     */
    abstract public Object visit(QueryList expr);
    /** Visit a @link QueryTable node.
     * @param expr the node to visit.
     * @return the result of visiting the node.
     */
    abstract public Object visit(QueryTable expr);
    /** Visit a @link QueryField node.
     * @param expr the node to visit.
     * @return the result of visiting the node.
     */
    abstract public Object visit(QueryField expr);
    /** Visit a @link QueryOrdering node.
     * @param expr the node to visit.
     * @return the result of visiting the node.
     */
    abstract public Object visit(QueryOrdering expr);
    /** Visit a @link Query node.
     * @param expr the node to visit.
     * @return the result of visiting the node.
     */
    abstract public Object visit(Query expr);

    /**
     * When specified, an optional wrapper is transparent. When not, no child is visited and null
     * is returned, so callers must accept a null result. Subclasses need not override this.
     */
    public Object visit(QueryIfSpecifiedBoolean expr) {
        return expr.isSpecified() ? expr.getInner().accept(this) : null;
    }

    /**
     * A variable with no value yields null. Otherwise the result is whatever the bound value's
     * visit returns.
     */
    public Object visit(QueryVariable expr) {
        return expr.getValue() == null ? null : expr.getValue().accept(this);
    }
}

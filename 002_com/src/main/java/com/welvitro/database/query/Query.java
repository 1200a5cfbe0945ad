package com.welvitro.database.query;

import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A model of a SQL query. Currently this is only a SELECT statement.
 */
public final class Query implements IQueryExpression {
    /**
     * The WHERE part is an AND, so each clause appended later narrows the result. The FROM list
     * and tablesByName start empty and must be kept in step.
     */
    public Query() {
        selectClauses = new QueryList();
        tableClauses = new QueryList();
        whereClauses = new QueryBooleanAnd();
        orderByClauses = new QueryList();
    }

    /**
     * Helper routine to construct instances of objects based on Java objects.
     * If x is a {@link java.lang.Number}, return a constant integer. If x is a
     * {@link java.util.Date}, return a constant date. For any other kind of object,
     * return a constant string by calling x.toString().
     * @param x the Java object that will be converted into SQL
     * @param fieldInfo information about the field the constant belongs to
     * @return converted SQL
     */
    static public IQueryExpression getConstant(Object x, DataFieldInfo fieldInfo) {
        // Any Number is narrowed with intValue(), so 2.7 becomes 2 and a long outside int range
        // wraps. A null x matches neither test and throws NullPointerException at toString().
        if (x instanceof Number) {
            return new QueryConstantInteger(((Number) x).intValue(), fieldInfo);
        }
        if (x instanceof Date) {
            return new QueryConstantDate((Date) x, fieldInfo);
        }
        return new QueryConstantString(x.toString(), fieldInfo);
    }

    @Override
    public Object accept(QueryVisitor visitor) {
        return visitor.visit(this);
    }

    /**
     * Adds the table of the given field to the FROM clause of the query if it is
     * not already there.
     *
     * @param field field to register
     * @return the given field
     */
    public IQueryExpression registerField(QueryField field) {
        // Tables are matched by name only. If a table with this name is already present, the
        // field's own QueryTable object is not added and the first one stays in FROM. The field is
        // not added to the select list.
        QueryTable table = tablesByName.get(field.getTable().getTableName());
        if (table == null) {
            table = field.getTable();
            tableClauses.append(table);
            tablesByName.put(field.getTable().getTableName(), table);
        }
        return field;
    }

    /**
     * Appends a select for the given column of the given table, adding the table
     * to the FROM clause if necessary.
     * @param tableName name of the table
     * @param columnName name of the column
     * @param javaType Java type of the column
     * @return the field expression for the column
     */
    public IQueryExpression appendColumn(String tableName, String columnName, Class<?> javaType) {
        // Reusing the table by name keeps FROM free of duplicates when several columns come from
        // one table.
        QueryTable table = tablesByName.get(tableName);
        if (table == null) {
            table = new QueryTable(tableName);
            tableClauses.append(table);
            tablesByName.put(tableName, table);
        }
        QueryField select = new QueryField(table, columnName, javaType);
        selectClauses.append(select);
        return select;
    }

    /**
     * Appends a select for the given column.
     * @param className class whose name is used as the table name
     * @param columnName name of the column
     * @param javaType Java type of the column
     * @return the field expression for the column
     */
    public IQueryExpression appendColumn(Class<?> className, String columnName, Class<?> javaType) {
        // The fully qualified class name becomes the table name. The debugging display shortens it
        // by dropping the package and a trailing "Data".
        return appendColumn(className.getName(), columnName, javaType);
    }

    /**
     * Apply a new column to be returned from the SQL query, and return a {@link QueryField} that
     * represents that column
     * @param fieldInfo description of the column
     * @return the field expression for the column
     */
    public IQueryExpression appendColumn(DataFieldInfo fieldInfo) {
        return appendColumn(fieldInfo.getDataClass().getName(), fieldInfo.getName(), fieldInfo.getType());
    }

    /**
     * Each result lines up with fieldInfos at the same index and is appended to the select list in
     * that order.
     */
    public IQueryExpression[] appendColumns(DataFieldInfo[] fieldInfos) {
        IQueryExpression[] results = new IQueryExpression[fieldInfos.length];
        for (int k = 0; k < results.length; k++) {
            results[k] = appendColumn(fieldInfos[k]);
        }
        return results;
    }

    /**
     * Return the column index in this query of the given column.
     * @param expr the column expression
     * @return index of column, or -1 if the column isn't returned in the query
     */
    public int indexOfSelect(IQueryExpression expr) {
        // Matching is by identity, so pass the exact object that appendColumn returned. An equal
        // but separate expression gives -1.
        for (int k = 0, n = selectClauses.getList().size(); k < n; k++) {
            if (selectClauses.getList().get(k) == expr) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Clauses are joined by AND with those already present.
     */
    public void appendWhereClause(IQueryExpression clause) {
        whereClauses.appendOperand(clause);
    }

    public void appendOrderByAsc(IQueryExpression expr) {
        orderByClauses.append(QueryOrdering.createAscending(expr));
    }

    public void appendOrderByDesc(IQueryExpression expr) {
        orderByClauses.append(QueryOrdering.createDescending(expr));
    }

    /**
     * Only the ordering is cleared. Selects, tables and WHERE clauses stay.
     */
    public void clearOrderBy() {
        orderByClauses.clear();
    }

    /**
     * Returns the live list, so changes made through it alter this query. Tables added through
     * getTableClauses are not recorded in tablesByName.
     */
    public QueryList getSelectClauses() {
        return selectClauses;
    }

    public QueryList getTableClauses() {
        return tableClauses;
    }

    public QueryBooleanAnd getWhereClauses() {
        return whereClauses;
    }

    public QueryList getOrderByClauses() {
        return orderByClauses;
    }

    /**
     * @return true if the SELECT statement includes DISTINCT.
     */
    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean x) {
        this.distinct = x;
    }

    /**
     * @return true if the SELECT statement includes COUNT().
     */
    public boolean isCountOf() {
        return countOf;
    }

    public void setCountOf(boolean x) {
        this.countOf = x;
    }

    /** Return the {@link Class}es of each column retrieved by the result of this query.
     * @return array of column types
     */
    public Class<?>[] getSelectTypes() {
        // Types come out in select order, so classes[k] belongs to the column at indexOfSelect
        // position k.
        List<IQueryExpression> clauses = selectClauses.getList();
        final Class<?>[] classes = new Class[clauses.size()];
        for (int k = 0; k < classes.length; k++) {
            classes[k] = QueryVisitorJavaType.getType(clauses.get(k));
        }
        return classes;
    }


    /**
     * Keyed by table name. Each entry must also appear in tableClauses, or registerField and
     * appendColumn would skip adding the table.
     */
    private HashMap<String, QueryTable> tablesByName = new HashMap<String, QueryTable>();
    private QueryList selectClauses;
    private QueryList tableClauses;
    private QueryBooleanAnd whereClauses;
    private QueryList orderByClauses;
    private boolean distinct = false;
    private boolean countOf = false;
}

package com.welvitro.database.query;

import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
	Object that represents a SQL query.
 */

public final class Query implements IQueryExpression
{
	/**
	 * Where clauses sit under one AND, so each appended clause narrows the result; an empty AND
	 * renders as the dialect's true constant.
	 */
	public Query()
	{
		selectClauses = new QueryList();
		tableClauses = new QueryList();
		whereClauses = new QueryBooleanAnd();
		orderByClauses = new QueryList();
	}

	//////
	//
	// SELECT
	//
	//////

	/**
		Static constructor:  given JAVA object, creates the matching
		constant expression type.
	 */
	public static IQueryExpression getConstant(Object x, DataFieldInfo info)
	{
		// Any Number is narrowed with intValue, so 2.7 becomes 2. Anything that is neither Number
		// nor Date is stored as its toString, and a null x throws NullPointerException.
		if (x instanceof Number)
		{
			return new QueryConstantInteger(((Number)x).intValue(), info);
		}
		else if (x instanceof Date)
		{
			return new QueryConstantDate((Date)x, info);
		}
		return new QueryConstantString(x.toString(), info);
	}

	public Object accept(QueryVisitor visitor)
	{
		return visitor.visit(this);
	}

	/**
		Registers a field for query purposes:  adds the field's table
		to the table clauses if it is not there yet.
	 */
	public IQueryExpression registerField(QueryField field)
	{
		// Tables are matched by name. If one with this name is already registered, the field's own
		// QueryTable is not added, so FROM lists each name once.
		QueryTable table = tablesByName.get(field.getTable().getTableName());
		if (table == null)
		{
			table = field.getTable();
			tableClauses.append(table);
			tablesByName.put(field.getTable().getTableName(), table);
		}

		return field;
	}

	/**
		Adds a column to the query.

		@param tableName	Name of the table that contains the column.
		@param fieldName	Name of the column.
		@param javaType		Java type of the column.

		@return field expression for this column that can be used in the Join
		construction...this *is* added to the selected values!  Use this with
		care.
	 */
	public IQueryExpression appendColumn(String tableName, String fieldName, Class javaType)
	{
		// Each call appends to the select list, even for a column already selected, so result
		// columns follow call order.
		QueryTable table = tablesByName.get(tableName);
		if (table == null)
		{
			table = new QueryTable(tableName);
			tableClauses.append(table);
			tablesByName.put(tableName, table);
		}

		QueryField select = new QueryField(table, fieldName, javaType);
		selectClauses.append(select);

		return select;
	}

	/**
		Same function, but accepts a probably more user friendly
		name for the table name.

		@param className	Class of the table that contains the column.
		@param fieldName	Name of the column.
		@param javaType		Java type of the column.

		@see Query#appendColumn(String, String, Class)
	 */
	public IQueryExpression appendColumn(Class className, String fieldName, Class javaType)
	{
		// The fully qualified class name is used as the table name.
		return appendColumn(className.getName(), fieldName, javaType);
	}

	/**
		Same function, but accepts existing DataClass info objects.

		@param info		DataFieldInfo object for column of interest.

		@see Query#appendColumn(String, String, Class)
	 */
	public IQueryExpression appendColumn(DataFieldInfo info)
	{
		return appendColumn(info.getDataClass().getName(), info.getName(), info.getType());
	}

	public IQueryExpression[] appendColumns(DataFieldInfo[] info)
	{
		IQueryExpression[] results = new IQueryExpression[info.length];
		for (int k = 0; k < results.length; k++)
		{
			results[k] = appendColumn(info[k]);
		}
		return results;
	}

	/**
		Scans select-clause elements and returns the index of any item
		that matches on reference.

		@param expr		Expression in question.

		@return Index of this expression in the selectClauses QueryList.
		@return -1 if expression not found.
	 */
	public int indexOfSelect(IQueryExpression expr)
	{
		// Matches on reference, so an equal but separate QueryField gives -1.
		int n = selectClauses.getList().size();
		for (int k = 0; k < n; k++)
		{
			if (selectClauses.getList().get(k) == expr)
				return k;
		}
		return -1;
	}

	//////
	//
	// WHERE
	//
	//////

	public void appendWhereClause(IQueryExpression sql)
	{
		whereClauses.appendOperand(sql);
	}

	//////
	//
	// ORDER BY
	//
	//////

	/**
		Creates an ascending ordering on a particular column.

		@param expr		One of the expressions registered by a call to append.
	 */
	public void appendOrderByAsc(IQueryExpression expr)
	{
		orderByClauses.append(QueryOrdering.createAscending(expr));
	}

	/**
		Creates a descending ordering on a particular column.

		@param expr		One of the expressions registered by a call to append.
	 */
	public void appendOrderByDesc(IQueryExpression expr)
	{
		orderByClauses.append(QueryOrdering.createDescending(expr));
	}

	public void clearOrderBy()
	{
		orderByClauses.clear();
	}

	//////
	//
	// ACCESSORS
	//
	//////

	public QueryList getSelectClauses()
	{
		return selectClauses;
	}

	public QueryList getTableClauses()
	{
		return tableClauses;
	}

	public QueryBooleanAnd getWhereClauses()
	{
		return whereClauses;
	}

	public QueryList getOrderByClauses()
	{
		return orderByClauses;
	}

	//////
	//
	//	OTHER
	//
	//////

	public boolean isDistinct()
	{
		return distinct;
	}

	public void setDistinct(boolean x)
	{
		distinct = x;
	}

	public boolean isCountOf()
	{
		return countOf;
	}

	public void setCountOf(boolean x)
	{
		countOf = x;
	}

	/**
	 * Types come back in select-list order, one per selected expression.
	 */
	public Class[] getSelectTypes()
	{
		List<IQueryExpression> clauses = selectClauses.getList();
		Class[] classes = new Class[clauses.size()];
		for (int k = 0; k < classes.length; k++)
		{
			classes[k] = QueryVisitorJavaType.getType(clauses.get(k));
		}
		return classes;
	}

	///// DATA

	private QueryList selectClauses;
	private QueryList tableClauses;
	private QueryBooleanAnd whereClauses;
	private QueryList orderByClauses;
	private boolean distinct = false;
	private boolean countOf = false;

	/**
	 * Only registerField and appendColumn update this map; tables appended straight to
	 * getTableClauses() are not seen here and may be listed twice.
	 */
	private HashMap<String, QueryTable> tablesByName = new HashMap<String, QueryTable>();
}

/*
 * Holds a report definition (columns, filters, orderings and per-column grouping functions) and
 * turns it into a single SQL SELECT for the engine's database dialect, which it runs through the
 * stored-procedure layer. Subclasses supply the base table, its alias and the full column list.
 * getSql builds, in order, SELECT, FROM with a LEFT OUTER JOIN for each table the columns and
 * applied filters reference, WHERE, GROUP BY and ORDER BY. It appends bind values to params in the
 * same order as their "?" marks. getData wraps the result stream so that each value passes through
 * its column's postProcess, and getNumRows runs the counting form of the query.
 */
package com.welvitro.ccollab.dynreport;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.collections.PartialOrdering;
import com.welvitro.database.IDatabaseDialect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for dynamic reports. Handles building SQL, fetching data and processing it.
 */
@SuppressWarnings({"ArrayWithoutNewExpression"})
public abstract class AbstractDynReport {
	// ********* Attributes, constructors and methods *********

	private static final Log LOG = LogFactory.getLog(AbstractDynReport.class);

	public static final Log log = LogFactory.getLog(AbstractDynReport.class);

	/*
	 * Internal data structures.
	 */
	private final ArrayList<IDbColumn> columns = new ArrayList<IDbColumn>();
	private final ArrayList<IDbFilter> filters = new ArrayList<IDbFilter>();
	private final ArrayList<ColumnOrdering> orderings = new ArrayList<ColumnOrdering>();
	// When this map is not empty, getSql requires every selected column to have an entry.
	private final Map<IDbColumn, ReportGroupingFunction> groupings = new HashMap<IDbColumn, ReportGroupingFunction>();

	// ********* Report definition -- Setup methods *********

	public final void addColumn(IDbColumn column) {
		// Duplicate columns are ignored, which keeps result positions aligned with this list;
		// RowDataIterator relies on that alignment for postProcess.
		if (!columns.contains(column)) {
			columns.add(column);
		}
	}

	public final List<IDbColumn> getColumns() {
		return Collections.unmodifiableList(columns);
	}

	public final void addFilter(IDbFilter filter) {
		filters.add(filter);
	}

	// When onlyApplicable is set, returns a new list holding only the filters that report a
	// specified value. Otherwise it returns a read-only view of all filters, duplicates included.
	public final List<IDbFilter> getFilters(boolean onlyApplicable) {
		if (!onlyApplicable) {
			return Collections.unmodifiableList(filters);
		}
		ArrayList<IDbFilter> result = new ArrayList<IDbFilter>(filters.size());
		for (IDbFilter filter : filters)
			if (filter.isFilterSpecified())
				result.add(filter);
		return result;
	}

	public void setGroupingFunction(IDbColumn column, ReportGroupingFunction reportGroupingFunction) {
		groupings.put(column, reportGroupingFunction);
	}

	// Marks columns GROUP_BY, which makes the query return distinct rows. When
	// skipExistingGroupings is set, columns that already have a function keep it. Only columns
	// added so far are covered, so a column added afterwards fails getSql's
	// one-grouping-per-column check.
	public void setDistinct(boolean skipExistingGroupings) {
		for (IDbColumn column : columns)
			if (!skipExistingGroupings || !groupings.containsKey(column))
				setGroupingFunction(column, ReportGroupingFunction.GROUP_BY);
	}

	public boolean isGroupingUsed() {
		return groupings.size() > 0;
	}

	public final Set<IDbTable> getAllPossibleTables(Engine engine) {
		// Filters are passed as null, so only tables reached through the subclass's full column
		// list are gathered.
		return getUniqueTables(getAllColumns(engine), null);
	}

	private static final class ColumnOrdering {
		public IDbColumn column;
		public boolean ascending;
	}

	public final void addOrdering(IDbColumn column, boolean ascending) {
		ColumnOrdering order = new ColumnOrdering();
		order.column = column;
		order.ascending = ascending;
		orderings.add(order);
	}

	// ********* Report -- Runtime methods *********

	public final IQueryResultStream getData(Engine engine, int maxNumRows) {
		if (engine == null)
			throw new IllegalArgumentException("null engine");
		if (engine.getImplData() == null)
			throw new IllegalStateException("getting dynamic report data is only available against database back-ends");

		List<Object> params = new ArrayList<Object>();
		IQueryResultStream resultIter = executeQuery(engine.getImplData().getStoredProcedures(), getSql(engine, false, params),
				params, maxNumRows);
		return new RowDataIterator(resultIter);
	}

	/**
	 * Number of rows in the result set.
	 */
	public final int getNumRows(Engine engine) {
		if (engine == null)
			throw new IllegalArgumentException("null engine");
		if (engine.getImplData() == null)
			throw new IllegalStateException("getting dynamic report data is only available against database back-ends");

		List<Object> params = new ArrayList<Object>();
		// A plain COUNT(*) with no grouping returns one row, so a limit of 2 rows is enough.
		IQueryResultStream resultIter = executeQuery(engine.getImplData().getStoredProcedures(), getSql(engine, true, params), params, 2);
		try {
			Object[] row = resultIter.read();
			// The count arrives as whatever Number type the driver produces, so it is converted
			// with intValue. The stream is closed even if the read fails.
			return ((Number) row[0]).intValue();
		} finally {
			resultIter.close();
		}
	}

	/*
	 * Builds the database-dependent SQL for this report.
	 */
	public final String getSql(Engine engine, boolean justCount) {
		// The bind values are collected into a list that is thrown away, so the returned SQL still
		// contains "?" marks with no values to go with them.
		return getSql(engine, justCount, new ArrayList<Object>());
	}

	/**
	 * The SQL has a "?" for each value of the new filters and columns; their values are added to
	 * params in order.
	 */
	public final String getSql(Engine engine, boolean justCount, List<Object> params) {
		return getSql(engine.getImplData().getStoredProcedures().getDatabaseDialect(), engine, justCount, params);
	}

	private final String getSql(IDatabaseDialect dialect, Engine engine, boolean justCount, List<Object> params) {

		final String NL = SystemUtils.LINE_SEPARATOR;

		StringBuilder sql = new StringBuilder(columns.size() * 200);
		Map<IDbColumn, String> columnSql = new HashMap<IDbColumn, String>(columns.size() * 2);
		Map<IDbColumn, List<Object>> columnParams = new HashMap<IDbColumn, List<Object>>(columns.size() * 2);

		final List<IDbFilter> appliedFilters = getFilters(true);

		// COUNT(*) alongside GROUP BY would count rows per group instead of the total.
		if (justCount && isGroupingUsed())
			throw new IllegalStateException("Cannot count rows and use grouping at the same time.");
		// Extra grouping keys are allowed, so only a shortfall is reported; for example, 5 columns
		// with 3 groupings reports missing 2.
		if (groupings.size() > 0 && columns.size() > groupings.size())
			throw new IllegalStateException("Must have one grouping for every column; missing " +
					(columns.size() - groupings.size()));

		// Build SELECT part and column-referencing

		sql.append("SELECT").append(NL);
		int counter = 0;
		if (justCount)
			sql.append("COUNT(*)");
		else {
			for (IDbColumn column : columns) {
				List<Object> fieldParams = new ArrayList<Object>();
				// Each column's bind values are stored because GROUP BY and ORDER BY repeat the
				// column expression and must add the same values again at their own positions.
				String selectSql = column.getFieldSql(dialect, fieldParams);
				params.addAll(fieldParams);
				columnParams.put(column, fieldParams);
				columnSql.put(column, selectSql);

				if (groupings.containsKey(column)) {
					ReportGroupingFunction g = groupings.get(column);
					selectSql = g.getSqlSelectClause(selectSql);
				}

				// The first item gets a leading space and later items a comma. The alias is the
				// column token, normalized and then escaped for the dialect.
				sql.append('\t').append((counter++ > 0) ? ',' : ' ').append(selectSql).
						append(" AS ").append(dialect.getEscapedDatabaseObjectName(dialect.getNormalizedTableName(column.getToken()))).append(NL);
			}

			// Keeps the SELECT list non-empty when no columns have been added.
			if (counter == 0) {
				sql.append("\t'No columns selected.'").append(NL);
			}
		}

		// Build FROM and JOIN part

		sql.append("FROM").append(NL).append('\t').append(dialect.getNormalizedTableName(getBaseTable()))
				.append(' ').append(getBaseAlias()).append(NL);

		counter = 0;

		Set<IDbTable> uniqueTables = getUniqueTables(columns, appliedFilters);

		// Joins are written in the order PartialOrdering derives from the tables' partial-order
		// relations, not in HashSet iteration order. Tables that return null SQL add no join line.
		List<IDbTable> tableList = PartialOrdering.<IDbTable>getNodeOrdering(uniqueTables);
		for (IDbTable table: tableList) {
			String tableSql = table.getTableSql(dialect);
			if (tableSql != null) {
				sql.append('\t').
						append("LEFT OUTER JOIN ").append(tableSql).
						append(' ').append(table.getAlias()).
						append(" ON (").
						append(table.getTableJoinSql(dialect)).
						append(')').
						append(NL);
			}
		}

		// Build WHERE part

		if (appliedFilters.size() > 0) {
			sql.append("WHERE").append(NL);
			counter = 0;
			for (IDbFilter f : appliedFilters) {
				// Each filter's SQL is wrapped in parentheses before being ANDed, so an OR inside
				// it stays within that filter. Filters append their bind values while the WHERE
				// text is built, which places those values after the SELECT values.
				sql.append('\t').append((counter++ > 0) ? "AND " : "    ").append('(').
						append(f.getSql(dialect, engine, params)).append(')').append(NL);
			}
		}

		// Build GROUP BY part
		if (isGroupingUsed()) {
			counter = 0;
			// Only GROUP_BY entries add to this clause; other functions only wrap the SELECT
			// expression. HashMap iteration order decides the order of the GROUP BY columns.
			for (Map.Entry<IDbColumn, ReportGroupingFunction> group : groupings.entrySet()) {
				if (group.getValue() == ReportGroupingFunction.GROUP_BY) {
					if (counter++ > 0)
						sql.append(", ");
					else
						sql.append("GROUP BY ");
					sql.append(columnSql.get(group.getKey()));
					// The column expression is repeated here, so its bind values are appended
					// again.
					params.addAll(columnParams.getOrDefault(group.getKey(), Collections.emptyList()));
				}
			}
			if (counter > 0)
				sql.append(NL);
		}

		// Build ORDER BY part (if it makes sense)

		if (!justCount) {
			sql.append("ORDER BY").append(NL);
			// With no explicit orderings, rows are sorted by the base table's id field in
			// descending order.
			if (orderings.size() == 0) {
				sql.append('\t').append(getBaseAlias()).append('.').
						append(getBaseTableIdField(dialect)).append(" DESC").append(NL);
			} else {
				counter = 0;
				for (ColumnOrdering ordering : orderings) {
					sql.append('\t').append((counter++ > 0) ? ',' : ' ').
							append(columnSql.get(ordering.column)).
							append(ordering.ascending ? " ASC" : " DESC").append(NL);
					// Each ORDER BY expression repeats its column SQL, so that column's bind
					// values are added once more.
					params.addAll(columnParams.getOrDefault(ordering.column, Collections.emptyList()));
				}

			}
		}

		return sql.toString();
	}

	private IQueryResultStream executeQuery(ICollaboratorStoredProcedures storedProcs, String query, List<Object> params, int maxNumRows) {
		return storedProcs.queryDynamicReport(maxNumRows, query, params);
	}

	private final class RowDataIterator implements IQueryResultStream {

		private final IQueryResultStream resultSetIter;

		public RowDataIterator(IQueryResultStream resultSetIter) {
			this.resultSetIter = resultSetIter;
		}

		public void close() {
			resultSetIter.close();
		}

		public String[] getColumnNames() {
			return resultSetIter.getColumnNames();
		}

		public Object[] read() {
			Object[] row = resultSetIter.read();
			if (row != null) {
				int c = row.length;
				while (c-- > 0) {
					// Values are post-processed by position, so value c must belong to the column
					// added at index c. The loop runs from the last value down to the first.
					row[c] = columns.get(c).postProcess(row[c]);
				}
			}
			return row;
		}
	}

	/*
	 * Abstract methods -- Report interface definition. Child classes implement these.
	 */
	protected abstract String getBaseTable();

	protected abstract String getBaseAlias();

	protected abstract List<IDbColumn> getAllColumns(Engine engine);

	private String getBaseTableIdField(IDatabaseDialect dialect) {
		// The id field is the normalized base table name with "_id" added; for example, a table
		// normalizing to "review" gives review_id.
		return dialect.getNormalizedTableNameForFields(getBaseTable()) + "_id";
	}

	/**
	 * Builds a set of distinct tables referenced by the given columns and filters.
	 */
	private static Set<IDbTable> getUniqueTables(Iterable<IDbColumn> columns, Iterable<IDbFilter> filters) {

		// Uses a set so that a table shared by several columns or filters gets only one join.
		// Either argument may be null.
		Set<IDbTable> tables = new HashSet<IDbTable>(30);

		if (columns != null)
			for (IDbColumn column : columns)
				for (IDbTable table : column.getTables())
					tables.add(table);

		if (filters != null)
			for (IDbFilter filter : filters)
				for (IDbColumn column : filter.getReferencedColumns())
					for (IDbTable table : column.getTables())
						tables.add(table);

		return tables;
	}
}

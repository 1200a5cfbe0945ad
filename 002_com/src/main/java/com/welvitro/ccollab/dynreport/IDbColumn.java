package com.welvitro.ccollab.dynreport;

import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

import java.util.Collection;
import java.util.List;

/**
 * The interface all dynamic report columns must implement.
 */
public interface IDbColumn {
	/**
	 * @return field token.
	 */
	String getToken();

	/**
	 * Tables this column needs. The report joins all of them.
	 */
	Collection<? extends IDbTable> getTables();

	/**
	 * Reused verbatim in GROUP BY and ORDER BY clauses.
	 */
	String getFieldSql(IDatabaseDialect dialect);

	/**
	 * The field SQL with a "?" for each value, whose values are added to params in order.
	 */
	default String getFieldSql(IDatabaseDialect dialect, List<Object> params) {
		return getFieldSql(dialect);
	}

	IDataColumn getDataColumn();

	/**
	 * Final transformation of raw data coming from database.
	 *
	 * @param value Raw data from DB.
	 * @return Transformed data, ready for insertion into the report table.
	 */
	Object postProcess(Object value);

	String getGroup();
}

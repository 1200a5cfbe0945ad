package com.welvitro.ccollab.dynreport;

/**
 * How a column of a grouped dynamic report is selected.
 */
public enum ReportGroupingFunction {
	/** The column is one of the grouping keys. */
	GROUP_BY;

	/**
	 * @return the select expression of a column whose own expression is fieldSql
	 */
	public String getSqlSelectClause(String fieldSql) {
		return fieldSql;
	}
}

/*
 * Supplies a review column for the defect rate: the defect summary's count scaled to an hour of
 * the activity summary's reviewer seconds. getTables names the review table and both summary
 * tables the expression reads.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

import java.util.Collection;

/**
 * The defects found per hour the reviewers spent on a review.
 */
public class DbColumnDefectsPerHour extends AbstractDbColumn {
	public static final DbColumnDefectsPerHour SINGLETON = new DbColumnDefectsPerHour();

	public DbColumnDefectsPerHour() {
		super("defectsPerHour", ReviewDbColumnSingletons.GROUP_DEFECTS, DbTableDefectSummary.SINGLETON);
	}

	@Override
	public Collection<? extends IDbTable> getTables() {
		return java.util.Arrays.<IDbTable>asList(DbTableReview.SINGLETON, DbTableDefectSummary.SINGLETON, DbTableActivitySummary.SINGLETON);
	}

	@Override
	public IDataColumn getDataColumn() {
		return new DataColumnNumeric("{Defects} per Hour");
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		String seconds = DbTableActivitySummary.SINGLETON.getAlias() + ".reviewersecs";
		// The 3600.0 keeps the division fractional, a missing count is taken as 0, and zero
		// reviewer seconds give NULL. For example, 3 defects over 5400 seconds gives 2.0.
		return dialect.getSqlConditionalFunction(seconds + " > 0", "COALESCE(" + getTable().getAlias() + ".numDefects, 0) * 3600.0 / " + seconds, "NULL");
	}
}

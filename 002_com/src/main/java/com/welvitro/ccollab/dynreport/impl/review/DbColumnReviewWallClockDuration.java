/*
 * Report column for a review's elapsed time in seconds, computed in SQL from the activity summary
 * table's start and end seconds and shown as an age.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.html.table.DataColumnAgeSeconds;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

import java.util.Collection;

/**
 * The seconds from the first activity on a review to the end of the last one.
 */
public class DbColumnReviewWallClockDuration extends AbstractDbColumn {

	public DbColumnReviewWallClockDuration() {
		super("wallClockDuration", ReviewDbColumnSingletons.GROUP_REVIEW, DbTableActivitySummary.SINGLETON);
	}

	@Override
	public Collection<? extends IDbTable> getTables() {
		return java.util.Arrays.<IDbTable>asList(DbTableReview.SINGLETON, DbTableActivitySummary.SINGLETON);
	}

	@Override
	public IDataColumn getDataColumn() {
		return new DataColumnAgeSeconds("Total Duration");
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		// Both operands use the same alias, so the difference is taken within one summary row: a
		// start of 1000 and an end of 4600 give 3600 seconds.
		return getTable().getAlias() + ".endsecs - " + getTable().getAlias() + ".startsecs";
	}
}

/*
 * Report column for the total seconds all participants spent on a review, read from the totalsecs
 * field of the activity summary table and shown as an age in seconds.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.html.table.DataColumnAgeSeconds;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

import java.util.Collection;

/**
 * The seconds all participants spent on a review.
 */
public class DbColumnReviewPersonDuration extends AbstractDbColumn {

	public DbColumnReviewPersonDuration() {
		super("personDuration", ReviewDbColumnSingletons.GROUP_REVIEW, DbTableActivitySummary.SINGLETON);
	}

	@Override
	public Collection<? extends IDbTable> getTables() {
		// Names both the review table and the activity summary table as tables this column draws
		// on, though only the summary table is passed to the constructor.
		return java.util.Arrays.<IDbTable>asList(DbTableReview.SINGLETON, DbTableActivitySummary.SINGLETON);
	}

	@Override
	public IDataColumn getDataColumn() {
		return new DataColumnAgeSeconds("Total Person-Time");
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		return getTable().getAlias() + ".totalsecs";
	}
}

/*
 * Report column for a review's deadline, selected from the review table's deadline field and shown
 * as a date and time.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.DynReportUtils;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.util.DateFormats;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

/**
 * The deadline of a review.
 */
public class DbColumnReviewDeadline extends AbstractDbColumnReview {

	public DbColumnReviewDeadline() {
		super("reviewDeadline");
	}

	@Override
	public IDataColumn getDataColumn() {
		// Formats every row in DynReportUtils.REPORTING_TIMEZONE, with the zone's name written
		// after the time.
		return new DataColumnDateTime("Deadline", DynReportUtils.REPORTING_TIMEZONE, DateFormats.DATETIME_WITH_TZ_NAME);
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		return getTable().getAlias() + ".review_deadline";
	}
}

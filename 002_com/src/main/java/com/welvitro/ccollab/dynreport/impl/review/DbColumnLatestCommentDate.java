/*
 * Supplies a comment-group column for when a review's latest comment was made. It reads the
 * comment summary's comment_latest field and shows it as a date and time in the reporting time
 * zone with its zone name. getTables names the review table and that summary.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.DynReportUtils;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.util.DateFormats;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

import java.util.Collection;

/**
 * When the latest comment of a review was made.
 */
public class DbColumnLatestCommentDate extends AbstractDbColumn {

	public DbColumnLatestCommentDate() {
		super("latestComment", ReviewDbColumnSingletons.GROUP_COMMENTS, DbTableCommentSummary.SINGLETON);
	}

	@Override
	public Collection<? extends IDbTable> getTables() {
		return java.util.Arrays.<IDbTable>asList(DbTableReview.SINGLETON, DbTableCommentSummary.SINGLETON);
	}

	@Override
	public IDataColumn getDataColumn() {
		return new DataColumnDateTime("Latest Comment", DynReportUtils.REPORTING_TIMEZONE, DateFormats.DATETIME_WITH_TZ_NAME);
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		// The field is read as stored, with no default put in for a missing value.
		return getTable().getAlias() + ".comment_latest";
	}
}

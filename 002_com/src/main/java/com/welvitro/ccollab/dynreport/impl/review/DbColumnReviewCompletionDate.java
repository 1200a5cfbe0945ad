/*
 * Produces a review completion date column. Its SQL yields the end time of the review's last
 * activity, but only when the review is in the completed phase. postProcess then turns that
 * seconds value into a Date. The expression reads both the review table and the activity summary,
 * so getTables reports both.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.google.common.collect.ImmutableList;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.dynreport.DynReportUtils;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.DateFormats;

import java.util.Collection;
import java.util.Date;

public class DbColumnReviewCompletionDate extends AbstractDbColumn {
    private IDbTable reviewTable;
    private IDbTable activitySummary;
    
	public DbColumnReviewCompletionDate(String token, String group, IDbTable activitySummary, IDbTable reviewTable) {
		super(token, group, reviewTable);
		this.reviewTable = reviewTable;
		this.activitySummary = activitySummary;
	}
	
	@Override
	public Collection<? extends IDbTable> getTables() {
		// Both tables are listed because the expression built in getFieldSql refers to both of
		// their aliases.
		return ImmutableList.of(reviewTable, activitySummary);
	}

	@Override
	public IDataColumn getDataColumn() {
		return new DataColumnDateTime("Review Completion Date", DynReportUtils.REPORTING_TIMEZONE, DateFormats.DATETIME_WITH_TZ_NAME);
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		String phaseID = reviewTable.getAlias() + '.' + "review_phaseid";
		String completedID = dialect.getIntegerConstant(Phase.COMPLETED.getDbCode());
		// Yields endsecs when review_phaseid equals the completed phase's code, and SQL NULL
		// otherwise, so a review in any other phase gets no date.
		return dialect.getSqlConditionalFunction(phaseID, completedID, activitySummary.getAlias() + ".endsecs", "NULL");
	}
	
	@Override
	public Object postProcess(Object data) {
		// endsecs is in seconds, so it is scaled to milliseconds and given as a Date, as the
		// column's date type shows it; for example, 1500 becomes 1,500,000 ms. NULL and
		// non-numeric values pass through unchanged.
		if (data instanceof Number) {
			return new Date(((Number)data).longValue() * 1000);
		} else {
			return data;
		}
	}

}

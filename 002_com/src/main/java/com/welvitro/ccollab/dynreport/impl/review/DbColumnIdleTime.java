/*
 * Supplies a review column for the time since the latest activity ended. The activity summary's
 * endsecs, held as seconds since 1970, are turned into a date by the dialect and then into an age
 * in seconds, shown as an age.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.html.table.DataColumnAgeSeconds;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

import java.util.Collection;

/**
 * How long ago, in seconds, the latest activity on a review ended.
 */
public class DbColumnIdleTime extends AbstractDbColumn {

	public DbColumnIdleTime() {
		super("idleTime", ReviewDbColumnSingletons.GROUP_REVIEW, DbTableActivitySummary.SINGLETON);
	}

	@Override
	public Collection<? extends IDbTable> getTables() {
		// The review table is listed along with the summary the field reads.
		return java.util.Arrays.<IDbTable>asList(DbTableReview.SINGLETON, DbTableActivitySummary.SINGLETON);
	}

	@Override
	public IDataColumn getDataColumn() {
		return new DataColumnAgeSeconds("Idle Time");
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		return dialect.getDateAgeInSecondsExpression(dialect.getSqlConvertUnixSecondsToDateTime(getTable().getAlias() + ".endsecs"));
	}
}

/*
 * Supplies a review column for the mean time per participant: the activity summary's total seconds
 * divided by the participant summary's count, shown as an age. getTables lists the review table
 * and both summaries the expression reads.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.html.table.DataColumnAgeSeconds;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

import java.util.Collection;

/**
 * The average seconds a participant spent on a review.
 */
public class DbColumnAverageParticipantDuration extends AbstractDbColumn {
	public static final DbColumnAverageParticipantDuration SINGLETON = new DbColumnAverageParticipantDuration();

	public DbColumnAverageParticipantDuration() {
		super("averageParticipantDuration", ReviewDbColumnSingletons.GROUP_REVIEW, DbTableActivitySummary.SINGLETON);
	}

	@Override
	public Collection<? extends IDbTable> getTables() {
		return java.util.Arrays.<IDbTable>asList(DbTableReview.SINGLETON, DbTableActivitySummary.SINGLETON, DbTableParticipantSummary.SINGLETON);
	}

	@Override
	public IDataColumn getDataColumn() {
		return new DataColumnAgeSeconds("Average Person-Time");
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		String count = DbTableParticipantSummary.SINGLETON.getAlias() + ".num_participants";
		// The conditional yields NULL when there are no participants, which avoids a division by
		// zero; 3600 seconds over 4 participants gives 900.
		return dialect.getSqlConditionalFunction(count + " > 0", getTable().getAlias() + ".totalsecs / " + count, "NULL");
	}
}

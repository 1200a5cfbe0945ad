/*
 * Supplies a review-group column for a review's participant count, read from the participant
 * summary's num_participants and shown as a number; a shared SINGLETON instance sits beside the
 * public constructor.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

import java.util.Collection;

/**
 * The number of participants of a review.
 */
public class DbColumnNumParticipants extends AbstractDbColumn {
	public static final DbColumnNumParticipants SINGLETON = new DbColumnNumParticipants();

	public DbColumnNumParticipants() {
		super("numParticipants", ReviewDbColumnSingletons.GROUP_REVIEW, DbTableParticipantSummary.SINGLETON);
	}

	@Override
	public Collection<? extends IDbTable> getTables() {
		return java.util.Arrays.<IDbTable>asList(DbTableReview.SINGLETON, DbTableParticipantSummary.SINGLETON);
	}

	@Override
	public IDataColumn getDataColumn() {
		return new DataColumnNumeric("Participant Count");
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		// A missing count shows as 0; the average-time column reads the same field but yields NULL
		// unless it is above zero.
		return "COALESCE(" + getTable().getAlias() + ".num_participants, 0)";
	}
}

/*
 * Describes the review table, aliased defReview, as a join target: the condition matches its
 * review id to the defect table's defect_reviewid. It has no dependants, and its table name comes
 * from the dialect's normalized name for review.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * The review of a defect, joined to the defect table.
 */
public final class DbTableDefectReview implements IDbTable {
	public static final IDbTable SINGLETON = new DbTableDefectReview();

	private DbTableDefectReview() {
	}

	@Override
	public String getAlias() {
		return "defReview";
	}

	@Override
	public Collection<IDbTable> getDependants() {
		return Collections.emptySet();
	}

	@Override
	public boolean isSubquery() {
		return false;
	}

	@Override
	public String getTableSql(IDatabaseDialect dialect) {
		return dialect.getNormalizedTableName("review");
	}

	@Override
	public String getTableJoinSql(IDatabaseDialect dialect) {
		return "defReview.review_id = " + DbTableDefect.SINGLETON.getAlias() + ".defect_reviewid";
	}
}

/*
 * Report table for a review's group: the group description table, joined to the review table on
 * the review's group id, with no dependent tables and not as a subquery.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * The group of a review, joined to the review table.
 */
public final class DbTableGroup implements IDbTable {
	public static final IDbTable SINGLETON = new DbTableGroup();

	private DbTableGroup() {
	}

	@Override
	public String getAlias() {
		return "revGroup";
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
		return dialect.getNormalizedTableName("groupdescription");
	}

	@Override
	public String getTableJoinSql(IDatabaseDialect dialect) {
		// The join text writes the alias revGroup literally, so it must stay equal to getAlias;
		// the review side takes its alias from DbTableReview.
		return "revGroup.groupdescription_id = " + DbTableReview.SINGLETON.getAlias() + ".review_groupid";
	}
}

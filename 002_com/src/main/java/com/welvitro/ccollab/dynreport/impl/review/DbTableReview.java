/*
 * The review table as base of the review reports: its alias r is what columns on the review table
 * put before their fields, and it yields no table or join SQL of its own.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * The review table, the FROM table of the review reports; it is never joined.
 */
public final class DbTableReview implements IDbTable {
	public static final IDbTable SINGLETON = new DbTableReview();

	private DbTableReview() {
	}

	@Override
	public String getAlias() {
		return "r";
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
		return null;
	}

	@Override
	public String getTableJoinSql(IDatabaseDialect dialect) {
		return null;
	}
}

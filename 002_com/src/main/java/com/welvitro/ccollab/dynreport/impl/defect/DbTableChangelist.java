/*
 * Describes the changelist table, aliased defChangelist, as a join target. Its condition matches
 * the changelist id to the version table's version_changelistid, and getDependants returns that
 * version table, which the join condition refers to.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * The changelist of the file version of a defect.
 */
public final class DbTableChangelist implements IDbTable {
	public static final IDbTable SINGLETON = new DbTableChangelist();

	private DbTableChangelist() {
	}

	@Override
	public String getAlias() {
		return "defChangelist";
	}

	@Override
	public Collection<IDbTable> getDependants() {
		return Collections.<IDbTable>singleton(DbTableVersion.SINGLETON);
	}

	@Override
	public boolean isSubquery() {
		return false;
	}

	@Override
	public String getTableSql(IDatabaseDialect dialect) {
		return dialect.getNormalizedTableName("changelist");
	}

	@Override
	public String getTableJoinSql(IDatabaseDialect dialect) {
		return "defChangelist.changelist_id = " + DbTableVersion.SINGLETON.getAlias() + ".version_changelistid";
	}
}

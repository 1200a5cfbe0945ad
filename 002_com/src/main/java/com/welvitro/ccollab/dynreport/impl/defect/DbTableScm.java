/*
 * Describes the SCM table, aliased defScm, as a join target whose condition matches its id to the
 * changelist table's changelist_scmid. getDependants returns that changelist table, which in turn
 * lists the version table, giving a chain down to the defect table.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * The SCM configuration of the changelist of a defect.
 */
public final class DbTableScm implements IDbTable {
	public static final IDbTable SINGLETON = new DbTableScm();

	private DbTableScm() {
	}

	@Override
	public String getAlias() {
		return "defScm";
	}

	@Override
	public Collection<IDbTable> getDependants() {
		return Collections.<IDbTable>singleton(DbTableChangelist.SINGLETON);
	}

	@Override
	public boolean isSubquery() {
		return false;
	}

	@Override
	public String getTableSql(IDatabaseDialect dialect) {
		return dialect.getNormalizedTableName("scm");
	}

	@Override
	public String getTableJoinSql(IDatabaseDialect dialect) {
		return "defScm.scm_id = " + DbTableChangelist.SINGLETON.getAlias() + ".changelist_scmid";
	}
}

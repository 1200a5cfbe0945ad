/*
 * Describes the version table, aliased defVersion, as a join target: its condition matches
 * version_id to the defect table's defect_versionid, and it has no dependants. The changelist
 * table's join condition refers to this alias.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * The file version a defect is on, joined to the defect table.
 */
public final class DbTableVersion implements IDbTable {
	public static final IDbTable SINGLETON = new DbTableVersion();

	private DbTableVersion() {
	}

	@Override
	public String getAlias() {
		return "defVersion";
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
		return dialect.getNormalizedTableName("version");
	}

	@Override
	public String getTableJoinSql(IDatabaseDialect dialect) {
		return "defVersion.version_id = " + DbTableDefect.SINGLETON.getAlias() + ".defect_versionid";
	}
}

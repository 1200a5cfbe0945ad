/*
 * Describes the defect table under alias d, which the other defect tables' join conditions refer
 * to. It has no dependants, and both its table SQL and its join SQL are null, since it is not
 * joined itself.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * The defect table, the FROM table of the defect reports; it is never joined.
 */
public final class DbTableDefect implements IDbTable {
	public static final IDbTable SINGLETON = new DbTableDefect();

	private DbTableDefect() {
	}

	@Override
	public String getAlias() {
		return "d";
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

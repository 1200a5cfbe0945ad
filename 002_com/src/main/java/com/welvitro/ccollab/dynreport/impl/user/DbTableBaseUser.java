/*
 * The user table as base of the user reports: its alias usr is what user columns put before their
 * fields, and it gives no table or join SQL of its own.
 */
package com.welvitro.ccollab.dynreport.impl.user;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * The user table, the FROM table of the user reports; it is never joined.
 */
public final class DbTableBaseUser implements IDbTable {
	public static final IDbTable SINGLETON = new DbTableBaseUser();

	private DbTableBaseUser() {
	}

	@Override
	public String getAlias() {
		return "usr";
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

/*
 * Base for database columns that keep a fixed token, group and owning table given at construction.
 * Subclasses supply the field SQL and the data column. getTables reports just that one table, and
 * postProcess hands data back unchanged.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbTable;

import java.util.Collection;
import java.util.Collections;

public abstract class AbstractDbColumn implements IDbColumn
{
	public AbstractDbColumn(String token, String group, IDbTable dbTable)
	{
		this.token = token;
		this.dbTable = dbTable;
		this.group = group;
	}

	@Override
	public final String getToken()
	{
		return token;
	}

	@Override
	public final String getGroup()
	{
		return group;
	}

	public final IDbTable getTable()
	{
		return dbTable;
	}

	@Override
	public Collection<? extends IDbTable> getTables()
	{
		return Collections.singleton(getTable());
	}

	@Override
	public Object postProcess(Object data)
	{
		return data;
	}

	private final String token;
	private final String group;
	private final IDbTable dbTable;
}

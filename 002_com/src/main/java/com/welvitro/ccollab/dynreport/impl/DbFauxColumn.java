/*
 * Column that carries only a title, for filters. It reports no group, ties itself to the review
 * table singleton, and throws on getFieldSql, so it must not reach SQL generation.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.review.DbTableReview;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.Strings;

import java.util.Collection;
import java.util.Collections;

/**
 * A column intended for use by filters only; it provides no field SQL.
 */
class DbFauxColumn implements IDbColumn
{
	DbFauxColumn(String title)
	{
		dataColumn = new DataColumn(title);
	}

	@Override
	public IDataColumn getDataColumn()
	{
		return dataColumn;
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		// DbFilterByUser, which passes one of these to its superclass, reports the review ID
		// column as referenced instead of this one.
		throw new UnsupportedOperationException("getFieldSql() is unsupported.");
	}

	@Override
	public String getGroup()
	{
		return null;
	}

	public IDbTable getTable()
	{
		return DbTableReview.SINGLETON;
	}

	@Override
	public Collection<? extends IDbTable> getTables()
	{
		return Collections.singleton(getTable());
	}

	@Override
	public String getToken()
	{
		// Recomputed from the data column title on every call rather than stored.
		return Strings.toJavaIdentifier(dataColumn.getTitle());
	}

	@Override
	public Object postProcess(Object data)
	{
		return data;
	}

	private DataColumn dataColumn;
}

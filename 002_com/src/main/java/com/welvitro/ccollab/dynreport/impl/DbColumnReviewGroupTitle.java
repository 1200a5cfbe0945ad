/*
 * Supplies a report column for the title of a review's group. The field is built through a dialect
 * table for the group class and placed under the alias of the joined group table given to the
 * constructor. The heading defaults to the label {Group}.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.IDataColumn;

/**
 * The title of the group of a review, read from a joined group table.
 */
public class DbColumnReviewGroupTitle extends AbstractDbColumn
{
	private final String title;

	public DbColumnReviewGroupTitle(String token, String group, IDbTable groupTable)
	{
		this(token, group, groupTable, "{Group}");
	}

	public DbColumnReviewGroupTitle(String token, String group, IDbTable groupTable, String title)
	{
		super(token, group, groupTable);
		this.title = title;
	}

	@Override
	public IDataColumn getDataColumn()
	{
		return new DataColumn(title);
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		DialectTable groupTable = new DialectTable(dialect, GroupDescription.class);
		// Copying the alias makes the returned field name the joined group table's alias.
		groupTable.setAlias(getTable().getAlias());
		return groupTable.getFieldWithAlias("title");
	}
}

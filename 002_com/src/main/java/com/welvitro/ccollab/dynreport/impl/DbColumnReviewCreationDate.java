/*
 * Supplies a report column for the creation time of a review: the field is read under the alias of
 * the given review table and shown as a date and time with its zone name.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.DynReportUtils;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.DateFormats;

/**
 * When the review of a table was created.
 */
public class DbColumnReviewCreationDate extends AbstractDbColumn
{
	public DbColumnReviewCreationDate(String token, String group, IDbTable reviewTable)
	{
		super(token, group, reviewTable);
	}

	@Override
	public IDataColumn getDataColumn()
	{
		return new DataColumnDateTime("Review Creation Date", DynReportUtils.REPORTING_TIMEZONE, DateFormats.DATETIME_WITH_TZ_NAME);
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		// The column is named directly, so the table passed in must expose review_creationdate
		// under its alias.
		return getTable().getAlias() + ".review_creationdate";
	}
}

/*
 * Invisible column exposing the review ID field of whichever table it is built with. Its field SQL
 * qualifies review_id with that table's alias, and each getDataColumn call creates a new review ID
 * data column.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.review.DbColumnReviewId;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

/**
 * A secret (invisible) database column for the review ID (<code>review_id</code>).
 */
public class DbColumnReviewIdSecret extends AbstractDbColumn implements IDbColumnInvisible
{
	public DbColumnReviewIdSecret(String token, String group, IDbTable dbTable)
	{
		super(token, group, dbTable);
	}

	@Override
	public IDataColumn getDataColumn()
	{
		return new DbColumnReviewId.DataColumnReviewId("Review ID");
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		return getTable().getAlias() + ".review_id";
	}
}

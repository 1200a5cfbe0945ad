/*
 * Report column for a review's title, selected from the review table's title field into a
 * formatted data column.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

/**
 * The title of a review.
 */
public class DbColumnReviewTitle extends AbstractDbColumnReview {

	public DbColumnReviewTitle() {
		super("reviewTitle");
	}

	@Override
	public IDataColumn getDataColumn() {
		return new DataColumnFormatted("Title");
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		return getTable().getAlias() + ".review_title";
	}
}

/*
 * Supplies a comment-group column for a review's comment count, read from the comment summary's
 * numComments and shown as a number; getTables names the review table and that summary.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

import java.util.Collection;

/**
 * The number of comments of a review that count for metrics.
 */
public class DbColumnNumComments extends AbstractDbColumn {

	public DbColumnNumComments() {
		super("numComments", ReviewDbColumnSingletons.GROUP_COMMENTS, DbTableCommentSummary.SINGLETON);
	}

	@Override
	public Collection<? extends IDbTable> getTables() {
		return java.util.Arrays.<IDbTable>asList(DbTableReview.SINGLETON, DbTableCommentSummary.SINGLETON);
	}

	@Override
	public IDataColumn getDataColumn() {
		return new DataColumnNumeric("Comment Count");
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		// COALESCE turns a missing count into 0, so a review with no summary value shows 0 rather
		// than a blank.
		return "COALESCE(" + getTable().getAlias() + ".numComments, 0)";
	}
}

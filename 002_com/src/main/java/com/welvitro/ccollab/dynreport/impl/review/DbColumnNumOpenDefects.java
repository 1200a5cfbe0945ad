/*
 * Supplies a defect-group column for how many defects of a review are open, read from the defect
 * summary's numOpenDefects and shown as a number; getTables names the review table and that
 * summary.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

import java.util.Collection;

/**
 * The number of open defects of a review.
 */
public class DbColumnNumOpenDefects extends AbstractDbColumn {

	public DbColumnNumOpenDefects() {
		super("numOpenDefects", ReviewDbColumnSingletons.GROUP_DEFECTS, DbTableDefectSummary.SINGLETON);
	}

	@Override
	public Collection<? extends IDbTable> getTables() {
		return java.util.Arrays.<IDbTable>asList(DbTableReview.SINGLETON, DbTableDefectSummary.SINGLETON);
	}

	@Override
	public IDataColumn getDataColumn() {
		return new DataColumnNumeric("Open {Defect} Count");
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		// COALESCE turns a missing count into 0.
		return "COALESCE(" + getTable().getAlias() + ".numOpenDefects, 0)";
	}
}

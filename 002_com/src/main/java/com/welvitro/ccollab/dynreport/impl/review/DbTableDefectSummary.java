/*
 * Supplies a per-review defect summary as a derived table aliased defect_summary, joined to the
 * review table on review id. It gives the total number of defects and the number still in the open
 * state.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

public final class DbTableDefectSummary implements IDbTable {
	public final static IDbTable SINGLETON = new DbTableDefectSummary();
	
	/**
	 * The private constructor makes SINGLETON the only instance.
	 */
	private DbTableDefectSummary() {
	}

	@Override
	public Collection<IDbTable> getDependants() {
		return Collections.emptySet();
	}

	@Override
	public String getAlias() {
		return "defect_summary";
	}

	@Override
	public boolean isSubquery() {
		return true;
	}

	@Override
	public String getTableSql(IDatabaseDialect dialect) {
		String defectTable = dialect.getNormalizedTableName("defect");
		// Counts the non-null defect_id values in each review's group.
		String count = dialect.getSqlCountFunction("defect_id");
		// state 'O' marks an open defect
		String sqlOpenDefectCounter = dialect.getSqlConditionalFunction("d.defect_state", dialect.getStringConstant('O'), "1", "0");
		
		StringBuilder sb = new StringBuilder();
		sb.append("( SELECT d.defect_reviewid,")
			.append(count)
			.append(" numDefects,")
			.append("SUM(")
			.append(sqlOpenDefectCounter)
			.append(") numOpenDefects")
			.append(" FROM ")
			.append(defectTable)
			.append(" d")
			.append(" GROUP BY d.defect_reviewid")
			.append(")");
		return sb.toString();
	}

	@Override
	public String getTableJoinSql(IDatabaseDialect dialect) {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getAlias())
		  .append(".defect_reviewid = ")
		  .append(DbTableReview.SINGLETON.getAlias())
		  .append(".review_id");
		return sb.toString();
	}
}

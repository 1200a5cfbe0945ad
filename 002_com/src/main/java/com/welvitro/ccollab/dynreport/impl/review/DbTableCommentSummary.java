/*
 * Supplies a per-review comment summary as a derived table aliased comment_summary, joined to the
 * review table on review id. The subquery keeps only sent comments. It counts those whose type is
 * in the metrics-counting list and records the latest creation time among all of them.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.database.AbstractCollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

public final class DbTableCommentSummary implements IDbTable {
	/**
	 * The private constructor makes this the only instance.
	 */
	public final static IDbTable SINGLETON = new DbTableCommentSummary();
	
	private DbTableCommentSummary() {
	}
	
	@Override
	public Collection<IDbTable> getDependants() {
		return Collections.emptySet();
	}

	@Override
	public String getAlias() {
		return "comment_summary";
	}
	
	@Override
	public boolean isSubquery() {
		return true;
	}

	@Override
	public String getTableSql(IDatabaseDialect dialect) {
		String commentTable = dialect.getNormalizedTableName("comment");
		// Yields 1 for each row whose type is in the metrics list and 0 otherwise, so the SUM
		// counts only those rows, while other sent comments still affect comment_latest.
		String sqlCommentCounter = dialect.getSqlConditionalFunction("c.comment_type IN " + AbstractCollaboratorStoredProcedures.getInClauseForCommentsCountingForMetrics(dialect), "1", "0");
		String sqlMaxDate = dialect.getSqlMaxFunction("comment_createdon");
		
		// counts only sent comments of the types that count for metrics, per review
		StringBuilder sb = new StringBuilder();
		sb.append("( SELECT c.comment_reviewid,")
			.append("SUM(")
			.append(sqlCommentCounter)
			.append(") numComments,")
			.append(sqlMaxDate)
			.append(" comment_latest")
			.append(" FROM ")
			.append(commentTable)
			.append(" c")
			.append(" WHERE c.comment_publishstate = ")
			.append(dialect.getStringConstant(PublishState.SENT.getCode()))
			.append(" GROUP BY c.comment_reviewid")
			.append(")");

		return sb.toString();
	}

	@Override
	public String getTableJoinSql(IDatabaseDialect dialect) {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getAlias())
		  .append(".comment_reviewid = ")
		  .append(DbTableReview.SINGLETON.getAlias())
		  .append(".review_id");
		return sb.toString();
	}
}

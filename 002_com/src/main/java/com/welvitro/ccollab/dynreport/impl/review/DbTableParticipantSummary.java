/*
 * Supplies a derived table aliased numUsers that gives each review its number of assignments,
 * joined back to the review table on review_id. Unlike the other summaries, it declares the review
 * table as a dependant.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Arrays;
import java.util.Collection;

class DbTableParticipantSummary implements IDbTable {
	static final IDbTable SINGLETON = new DbTableParticipantSummary();

	@Override
	public String getAlias() {
		return "numUsers";
	}

	@Override
	public Collection<IDbTable> getDependants() {
		return Arrays.asList(DbTableReview.SINGLETON);
	}

	@Override
	public String getTableSql(IDatabaseDialect dialect) {
		String review = dialect.getNormalizedTableName("review");
		String assign = dialect.getNormalizedTableName("assignment");
		String assignField = dialect.getNormalizedTableNameForFields("assignment");
		String aRevId = dialect.getNormalizedFieldName(assignField, "reviewid");
		String aUserId = dialect.getNormalizedFieldName(assignField, "userid");
		
		StringBuilder sb = new StringBuilder();
		// Each assignment row with a non-null user id is counted, so a user with two assignments
		// in one review counts twice. The inner join leaves reviews without assignments out
		// entirely.
		sb.append("(SELECT r.review_id review_id, count(a.").append(aUserId).append(") num_participants ")
		  .append("FROM ").append(review).append(" r ")
		  .append("INNER JOIN ").append(assign).append(" a ON (r.review_id = a.").append(aRevId).append(")")
		  .append(" GROUP BY r.review_id")
		  .append(")");
		
		return sb.toString();
	}

	@Override
	public String getTableJoinSql(IDatabaseDialect dialect) {
		String review = DbTableReview.SINGLETON.getAlias();
		String numUsers = this.getAlias();
		// Joins on review_id because this subquery renames the review id column to review_id,
		// unlike the other summaries.
		return review + '.' + "review_id" + " = " + numUsers + '.' + "review_id";
	}

	@Override
	public boolean isSubquery() {
		return true;
	}

}

package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * This subquery produces one row per review that has activity rows. Reviews with no activity get
 * no row.
 */
public class DbTableActivitySummary implements IDbTable {
	static public final IDbTable SINGLETON = new DbTableActivitySummary();
	
	@Override
	public Collection<IDbTable> getDependants() {
		return Collections.emptySet();
	}

	@Override
	public String getAlias() {
		return "act_summary";
	}
	
	@Override
	public boolean isSubquery() {
		return true;
	}

	@Override
	public String getTableSql(IDatabaseDialect dialect) {
		String constR = dialect.getStringConstant("R");
		String constA = dialect.getStringConstant("A");
		String activityTable = dialect.getNormalizedTableName("activity");
		
		String sqlMinStartSecs = dialect.getSqlMinFunction("a.activity_startsecs");
		// The end is the largest start plus duration, not the latest start. For example, start 100
		// with duration 500 ends at 600 and wins over start 300 with duration 50, which ends at
		// 350.
		String sqlMaxEndSecs = dialect.getSqlMaxFunction("a.activity_startsecs + a.activity_durationsecs");
		String sqlTotalSecs = dialect.getSqlSumFunction("a.activity_durationsecs");
		// Only code R counts toward reviewersecs and only code A toward authorsecs. Other codes
		// add 0 to both but still count in totalsecs.
		String sqlReviewerSecs = dialect.getSqlSumFunction(dialect.getSqlConditionalFunction("a.activity_code", constR, "a.activity_durationsecs", "0"));
		String sqlAuthorSecs = dialect.getSqlSumFunction(dialect.getSqlConditionalFunction("a.activity_code", constA, "a.activity_durationsecs", "0"));
				
		StringBuilder sb = new StringBuilder();
		sb.append("( SELECT a.activity_reviewid,") // chain: start a subquery and select the first column of a join: review id
			.append(sqlMinStartSecs)
			.append(" startsecs,") // select the seconds since the epoch of the earliest activity
			.append(sqlMaxEndSecs)
			.append(" endsecs,") // select the seconds since the epoch of the end of the last activity
			.append(sqlTotalSecs)
			.append(" totalsecs,") // select the total number of seconds spent in the review
			.append(sqlReviewerSecs)
			.append(" reviewersecs,") // select the total number of seconds spent in review by the reviewer
			.append(sqlAuthorSecs)
			.append(" authorsecs")
			.append(" FROM ")
			.append(activityTable)
			.append(" a")
			.append(" GROUP BY a.activity_reviewid")
			.append(")");
		return sb.toString();
	}

	@Override
	public String getTableJoinSql(IDatabaseDialect dialect) {
		StringBuilder sb = new StringBuilder();
		// The subquery joins to the review table on review id.
		sb.append(this.getAlias())
		  .append(".activity_reviewid = ")
		  .append(DbTableReview.SINGLETON.getAlias())
		  .append(".review_id");
		return sb.toString();
	}
}

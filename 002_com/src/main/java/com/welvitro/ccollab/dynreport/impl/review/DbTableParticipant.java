/*
 * Supplies, for one participant role, a derived table with one row per review holding that role's
 * user name and login, joined to the review table by revid. There are four shared instances, for
 * role positions 0 to 3, each with its own alias so several roles can join into one query. When
 * more than one user holds the role in a review, both columns show (multiple) instead.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

public final class DbTableParticipant implements IDbTable {
	/**
	 * The position is compared with assignment_roleid modulo 4, so role ids 1, 5 and 9 all match
	 * the instance at position 1.
	 */
	public final static IDbTable SINGLETON_OBSERVER  = new DbTableParticipant("rObserver", 0);
	public final static IDbTable SINGLETON_MODERATOR = new DbTableParticipant("rModerator", 1);
	public final static IDbTable SINGLETON_AUTHOR	 = new DbTableParticipant("rAuthor", 2);
	public final static IDbTable SINGLETON_REVIEWER  = new DbTableParticipant("rReviewer", 3);
	
	private static final String MULTIPLE_USERS = "(multiple)";
	
	private final int rolePosition;
	private final String alias;
	
	private DbTableParticipant(String alias, int rolePosition) {
		this.rolePosition = rolePosition;
		this.alias = alias;
	}

	@Override
	public Collection<IDbTable> getDependants() {
		return Collections.emptySet();
	}

	@Override
	public String getAlias() {
		return this.alias;
	}
	
	@Override
	public boolean isSubquery() {
		return true;
	}

	@Override
	public String getTableSql(IDatabaseDialect dialect) {
		StringBuilder sb;
		String assTable = dialect.getNormalizedTableName("assignment");
		String userTable = dialect.getNormalizedTableName("user");

		// Participants with this role: two columns, user_name and user_login
		String onlyOneUser = dialect.getSqlCountFunction("u.user_id") + "= 1";
		String multipleUsers = dialect.getStringConstant(MULTIPLE_USERS);
		String userLogin = dialect.getSqlMinFunction("u.user_login");
		// MIN only serves to pick the single value out of the group; it is used when the count is
		// 1, where the minimum is that one user's value.
		String userName = dialect.getSqlMinFunction("u.user_name");

		// chain a subquery
		sb = new StringBuilder();
		// Grouping by review means a review with no user in this role has no row here.
		sb.append("(SELECT a.assignment_reviewid revid, ")
		  .append(dialect.getSqlConditionalFunction(onlyOneUser, userName, multipleUsers))
		  .append(" user_name")
		  .append(", ")
		  .append(dialect.getSqlConditionalFunction(onlyOneUser, userLogin, multipleUsers))
		  .append(" user_login")
		  .append(" FROM ")
		  
		// create a by-assignment join of relevant assignments
		  .append(assTable)
		  .append(" a")
		  .append(" INNER JOIN ")
		  .append(userTable)
		  .append(" u ON (a.assignment_userid=u.user_id)")
		  .append(" WHERE ") // the role id modulo 4 gives the role position
		  .append(rolePosition)
		  .append("=")
		  .append(dialect.getModuloFunction("a.assignment_roleid", "4"))
		  // create one record per review
		  .append(" GROUP BY a.assignment_reviewid")
		  .append(")"); // end subquery

		return sb.toString();
	}

	@Override
	public String getTableJoinSql(IDatabaseDialect dialect) {
		StringBuilder sb;
			sb = new StringBuilder();
			sb.append(this.getAlias())
			  .append(".revid = ")
			  .append(DbTableReview.SINGLETON.getAlias())
			  .append(".review_id");
		return sb.toString();
	}
}

package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.impl.review.DbTableReview;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * A user joined under its own alias, such as the creator of a review or of a defect.
 */
public final class DbTableUser implements IDbTable {
	/** The creator of a review, joined to the review table. */
	public static final IDbTable SINGLETON_REVIEW_CREATOR = new DbTableUser("revCreator",
			DbTableReview.SINGLETON.getAlias() + ".review_creatorid = revCreator.user_id");

	private final String alias;
	private final String joinSql;

	/**
	 * @param joinSql the join condition, naming the user table by alias
	 */
	public DbTableUser(String alias, String joinSql) {
		this.alias = alias;
		this.joinSql = joinSql;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public Collection<IDbTable> getDependants() {
		return Collections.emptySet();
	}

	@Override
	public boolean isSubquery() {
		return false;
	}

	@Override
	public String getTableSql(IDatabaseDialect dialect) {
		return dialect.getNormalizedTableName("user");
	}

	@Override
	public String getTableJoinSql(IDatabaseDialect dialect) {
		return joinSql;
	}
}

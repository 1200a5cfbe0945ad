/*
 * Report column for who may see a review: it selects the review's privateview field and, after the
 * query, maps a one-character access code to its display name.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.html.table.DataColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

/**
 * Who may see a review, shown by name.
 */
public class DbColumnReviewRestrictAccess extends AbstractDbColumnReview {

	public DbColumnReviewRestrictAccess() {
		super("reviewRestrictAccess");
	}

	@Override
	public IDataColumn getDataColumn() {
		return new DataColumn("Restrict Access");
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		return getTable().getAlias() + ".review_privateview";
	}

	@Override
	public Object postProcess(Object data) {
		// Null becomes the empty string; only a value of length one goes through
		// ReviewAccess.fromCode, and an empty or longer string is returned unchanged.
		String code = data == null ? "" : data.toString();
		return code.length() == 1 ? ReviewAccess.fromCode(code.charAt(0)).getDisplayName() : code;
	}
}

/*
 * Report column for a review's signature status: the query selects only the review id, and
 * postProcess loads that review through the engine and returns its status's display name.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.IDataColumn;

/**
 * The signature status of a review, worked out by the review itself from its id.
 */
public class DbColumnSignatureStatus extends AbstractDbColumnReview {

	public DbColumnSignatureStatus() {
		super("reviewSignatureStatus");
	}

	@Override
	public IDataColumn getDataColumn() {
		return new DataColumn("Signature Status");
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		return getTable().getAlias() + ".review_id";
	}

	@Override
	public Object postProcess(Object data) {
		if (!(data instanceof Number)) {
			return data;
		}
		// Loads one review for each numeric value; a review that is not found yields null, while a
		// non-numeric value, null included, is returned as is.
		Review review = CollabReusable.getEngine(null).loadEngineObjectById(Review.class, ((Number) data).intValue());
		return review == null ? null : review.getSignatureStatus().getDisplayName();
	}
}

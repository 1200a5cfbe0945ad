/*
 * Report that lists reviews, with the review table as base under the alias r that review columns
 * use, and the column set from ReviewDbColumnSingletons for the given engine.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.AbstractDynReport;
import com.welvitro.ccollab.dynreport.IDbColumn;

import java.util.List;

/**
 * The dynamic report that lists reviews.
 */
public class ReviewListReport extends AbstractDynReport {

	@Override
	protected String getBaseTable() {
		return "review";
	}

	@Override
	protected String getBaseAlias() {
		return DbTableReview.SINGLETON.getAlias();
	}

	@Override
	protected List<IDbColumn> getAllColumns(Engine engine) {
		return ReviewDbColumnSingletons.getAllColumns(engine);
	}
}

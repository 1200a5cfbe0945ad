package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;

/**
 * A column read from the review table of the review reports.
 */
public abstract class AbstractDbColumnReview extends AbstractDbColumn {

	protected AbstractDbColumnReview(String token) {
		super(token, ReviewDbColumnSingletons.GROUP_REVIEW, DbTableReview.SINGLETON);
	}
}

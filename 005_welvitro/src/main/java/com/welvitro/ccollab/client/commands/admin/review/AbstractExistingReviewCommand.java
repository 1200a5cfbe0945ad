/*
 * Base for review commands that must act on an existing review: the constructor passes false to
 * the parent, so resolving the reference may not create a new review.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.argrefs.IReviewRef;

public abstract class AbstractExistingReviewCommand 
	extends AbstractReviewCommand 
{

	protected AbstractExistingReviewCommand() {
		super(false);
	}
	
	@Command.Argument
	@ValidateBean.Ordering(1)
	@ValidateBean.Description("Must be either an integer review-id, 'ask', or 'last'")
	@Override
	public void setReview(IReviewRef review) {
		reviewRef = review;
	}

}

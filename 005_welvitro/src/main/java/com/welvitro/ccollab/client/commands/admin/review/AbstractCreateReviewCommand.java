/*
 * Base for review commands whose review argument may also name a new review: the constructor
 * passes true to the parent, which hands that flag to the reference's resolve call.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.argrefs.IReviewRef;

public abstract class AbstractCreateReviewCommand 
	extends AbstractReviewCommand
{

	protected AbstractCreateReviewCommand() {
		super(true);
	}
	
	@Command.Argument
	@ValidateBean.Ordering(1)
	@ValidateBean.Description("Must be either an integer review-id, 'new', 'ask', or 'last'")
	@Override public void setReview(IReviewRef review) {
		reviewRef = review;
	}

}

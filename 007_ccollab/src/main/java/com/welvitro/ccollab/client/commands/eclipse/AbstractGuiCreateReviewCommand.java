/*
 * Base for GUI commands that target a review. It stores the review spec argument and adds it to
 * the application argument map under the key <review>.
 */
package com.welvitro.ccollab.client.commands.eclipse;

import com.google.common.collect.Maps;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;

import java.util.Map;

public class AbstractGuiCreateReviewCommand
		extends AbstractGuiCommand {

	public AbstractGuiCreateReviewCommand(String applicationId) {
		super(applicationId);
	}

	private String reviewSpec;

	@Command.Argument @ValidateBean.Ordering(1) @ValidateBean.Description("Must be either an integer review-id, 'new', 'ask', or 'last'")
	public void setReview(String spec) {
		this.reviewSpec = spec;
	}

	public String getReview() {
		return reviewSpec;
	}

	@Override
	protected Map<?, ?> getApplicationArguments() {
		// Copies the parent's map because the base returns an immutable empty map. A spec that was
		// never set is stored as null.
		Map<Object, Object> args = Maps.newHashMap(super.getApplicationArguments());
		args.put("<review>", reviewSpec);
		return args;
	}

}

package com.welvitro.ccollab.datamodel.client.listener.all;

import com.welvitro.ccollab.datamodel.client.IReviewFile;

/**
 * Root of the helper chain for one review file: its conversations are reached through the
 * conversation provider helpers.
 */
public class ReviewFileAllHelper extends ConversationProviderAllHelper {
	public ReviewFileAllHelper(IReviewFile reviewFile) {
		super(reviewFile);
	}
}

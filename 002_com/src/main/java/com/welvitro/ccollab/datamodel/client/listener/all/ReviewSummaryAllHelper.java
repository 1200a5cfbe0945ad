/*
 * Roots a chain of helpers around one IReviewSummary. Participant, defect-log and materials
 * helpers are each built from this instance, and reach the summary through its package-private
 * listener methods.
 */
package com.welvitro.ccollab.datamodel.client.listener.all;

import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;

public class ReviewSummaryAllHelper extends ConversationProviderAllHelper {
	/**
	 * The IReviewSummary we use to add and remove listeners.
	 */
	private final IReviewSummary reviewSummary;

	public ReviewSummaryAllHelper(IReviewSummary reviewSummary) {
		super(reviewSummary);
		this.reviewSummary = reviewSummary;
	}

	public ReviewParticipantAllHelper allParticipants() {
		return new ReviewParticipantAllHelper(this);
	}

	public DefectLogEntryAllHelper allDefectLogEntries() {
		return new DefectLogEntryAllHelper(this);
	}

	public ScmMaterialsAllHelper allMaterials() {
		return new ScmMaterialsAllHelper(this);
	}

	/**
	 * Registers the listener first, then, only if requested, replays the summary's current values
	 * through ReviewSummaryAdapter.init.
	 */
	void addReviewSummaryListener(IReviewSummaryListener listener, boolean supplyDefaultValues) {
		reviewSummary.addReviewSummaryListener(listener);
		if (supplyDefaultValues) {
			ReviewSummaryAdapter.init(reviewSummary, listener);
		}
	}

	/**
	 * After removal, ReviewSummaryAdapter.deInit is always called, with no flag like the add path.
	 */
	void removeReviewSummaryListener(IReviewSummaryListener listener) {
		reviewSummary.removeReviewSummaryListener(listener);
		ReviewSummaryAdapter.deInit(reviewSummary, listener);
	}
}

package com.welvitro.ccollab.datamodel.client.listener.all;

import com.google.common.base.Objects;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewParticipantAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;

import java.util.ArrayList;

/**
 * Attaches a participant listener to every participant of the review summaries reachable through
 * the parent, including participants added later.
 */
public class ReviewParticipantAllHelper {
	private final ReviewSummaryAllHelper parent;

	ReviewParticipantAllHelper(ReviewSummaryAllHelper parent) {
		this.parent = parent;
	}

	public void addReviewParticipantListener(IReviewParticipantListener listener, boolean init) {
		CascadeListener cascadeListener = new CascadeListener(listener, init);
		// Existing participants are replayed so the listener reaches them; init only controls
		// whether their state is reported.
		parent.addReviewSummaryListener(cascadeListener, true);
		// Participants seen after registration are new, so their state is always reported.
		cascadeListener.init = true;
	}

	public void removeReviewParticipantListener(IReviewParticipantListener listener) {
		parent.removeReviewSummaryListener(new CascadeListener(listener, true));
	}

	private static class CascadeListener extends ReviewSummaryAdapter {
		private final IReviewParticipantListener listener;
		private boolean init;

		private CascadeListener(IReviewParticipantListener listener, boolean init) {
			this.listener = listener;
			this.init = init;
		}

		@Override
		public void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> addedParticipants) {
			for (IReviewParticipant participant : addedParticipants) {
				participant.addParticipantListener(listener);
				if (init) {
					ReviewParticipantAdapter.init(participant, listener);
				}
			}
		}

		@Override
		public void participantsRemoved(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> removedParticipants) {
			for (IReviewParticipant participant : removedParticipants) {
				participant.removeParticipantListener(listener);
			}
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(listener);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof CascadeListener && listener.equals(((CascadeListener) obj).listener);
		}
	}
}

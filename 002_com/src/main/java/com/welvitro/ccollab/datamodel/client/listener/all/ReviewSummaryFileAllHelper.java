package com.welvitro.ccollab.datamodel.client.listener.all;

import com.google.common.base.Objects;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryChangelistAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryFileAdapter;

import java.util.ArrayList;

public class ReviewSummaryFileAllHelper {
	/**
	 * The ReviewSummaryChangelistAllHelper we use to add and remove listeners.
	 */
	private final ReviewSummaryChangelistAllHelper parent;

	ReviewSummaryFileAllHelper(ReviewSummaryChangelistAllHelper parent) {
		this.parent = parent;
	}

	public ConversationSummaryAllHelper allConversations() {
		return new ConversationSummaryAllHelper(this);
	}

	/**
	 * A file listener that also implements this is passed the conversations of each deleted file,
	 * alongside removal of the file listener.
	 */
	interface IReviewSummaryFileListenerWithDispose extends IReviewSummaryFileListener {
		void disposeConversations(IReviewSummaryFile source, ArrayList<? extends IConversationSummary> removedConversations);
	}

	public void addReviewSummaryFileListener(IReviewSummaryFileListener listener, boolean supplyDefaultValues) {
		CascadeListener cascadeListener = new CascadeListener(listener, supplyDefaultValues);
		// The changelist listener always asks for defaults, so files in existing changelists
		// arrive through filesAdded and get the file listener attached. The caller's flag only
		// decides whether their values are replayed.
		parent.addReviewSummaryChangelistListener(cascadeListener, true);
		// Now that we've added the change listener, when we add the file listeners, we'll supply the default values.
		cascadeListener.init = true;
	}

	public void removeReviewSummaryFileListener(IReviewSummaryFileListener listener) {
		// Matches the added wrapper by its wrapped listener alone. The flag here makes no
		// difference.
		parent.removeReviewSummaryChangelistListener(new CascadeListener(listener, true));
	}

	// Cascade the list listener to the files when the file list changes. If we have a change that we
	// need to cascade but don't get a change list change, then something is wrong in the data model.
	private class CascadeListener extends ReviewSummaryChangelistAdapter {
		protected final IReviewSummaryFileListener listener;
		private boolean init;

		protected CascadeListener(IReviewSummaryFileListener listener, boolean supplyDefaultValues) {
			this.listener = listener;
			this.init = supplyDefaultValues;
		}

		@Override
		public void filesAdded(IReviewSummaryChangelist source, ArrayList<? extends IReviewSummaryFile> addedFiles) {
			for (IReviewSummaryFile file : addedFiles) {
				file.addFileListener(listener);
				// When init is false the file still gets the listener, but its current values are
				// not replayed.
				if (init) {
					ReviewSummaryFileAdapter.init(file, listener);
				}
			}
		}

		@Override
		public void filesDeleted(IReviewSummaryChangelist source, ArrayList<? extends IReviewSummaryFile> deletedFiles) {
			for (IReviewSummaryFile file : deletedFiles) {
				file.removeFileListener(listener);
				// Conversations are handed over only to listeners that implement the dispose
				// interface. Others just lose the file listener.
				if (listener instanceof IReviewSummaryFileListenerWithDispose) {
					((IReviewSummaryFileListenerWithDispose)listener).disposeConversations(file, file.getConversations());
				}
			}
		}

		/**
		 * Equality follows the wrapped listener, so a new wrapper can remove the one that was
		 * added.
		 */
		@Override
		public int hashCode() {
			return Objects.hashCode(listener);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof CascadeListener && listener.equals(((CascadeListener)other).listener);
		}
	}
}

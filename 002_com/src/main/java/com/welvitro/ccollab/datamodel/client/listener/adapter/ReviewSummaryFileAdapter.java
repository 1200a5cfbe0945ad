/*
 * Implements the file-listener callbacks as empty methods, so a subclass overrides only the events
 * it cares about. The class is not abstract, so it can also be used as a do-nothing listener. The
 * static init method replays a file's current values into any IReviewSummaryFileListener, as if
 * each value had just changed, so a listener added late starts from the present state.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;

import java.util.ArrayList;

public class ReviewSummaryFileAdapter implements IReviewSummaryFileListener {

	@Override
	public void latestVersionIdChanged(IReviewSummaryFile source, int newValue) {
	}

	@Override
	public void annotationChanged(IReviewSummaryFile source, String newValue) {
	}

	@Override
	public void conversationsAdded(IReviewSummaryFile source, ArrayList<? extends IConversationSummary> addedConversations) {
	}

	@Override
	public void linesAddedChanged(IReviewSummaryFile source, Integer newValue) {
	}

	@Override
	public void linesModifiedChanged(IReviewSummaryFile source, Integer newValue) {
	}

	@Override
	public void linesDeletedChanged(IReviewSummaryFile source, Integer newValue) {
	}

	@Override
	public void statusTextChanged(IReviewSummaryFile source, String newValue) {
	}

	@Override
	public void numReworksChanged(IReviewSummaryFile source, Integer newValue) {
	}

	@Override
	public void changeTypeChanged(IReviewSummaryFile source, ChangeType newValue) {
	}

	@Override
	public void fileSourceChanged(IReviewSummaryFile source, FileSource newValue) {
	}

	/**
	 * This can be called by pattern 1 implementations for the drop-in replacement for a listener.
	 * 
	 * @param source the object to get member values from
	 * @param listener the listener to set
	 */
	public static void init(IReviewSummaryFile source, IReviewSummaryFileListener listener) {
		// The listener sees the replayed values in this fixed order: version id, annotation,
		// conversations, change type, line counts, status text, rework count, then file source.
		listener.latestVersionIdChanged(source, source.getLatestVersionId());
		listener.annotationChanged(source, source.getAnnotation());
		ArrayList<? extends IConversationSummary> convos = source.getConversations();
		// Conversations are reported only when the list is non-empty, so init never sends
		// conversationsAdded with an empty list; the other getters' values are passed on
		// unchecked, whatever they are.
		if (!convos.isEmpty()) {
			listener.conversationsAdded(source, convos);
		}
		listener.changeTypeChanged(source, source.getChangeType());
		listener.linesAddedChanged(source, source.getLinesAdded());
		listener.linesModifiedChanged(source, source.getLinesModified());
		listener.linesDeletedChanged(source, source.getLinesDeleted());
		listener.statusTextChanged(source, source.getStatusText());
		listener.numReworksChanged(source, source.getNumReworks());
		listener.fileSourceChanged(source, source.getFileSource());
	}
}

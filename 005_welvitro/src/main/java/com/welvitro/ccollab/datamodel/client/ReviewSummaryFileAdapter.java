/*
 * Gives every file listener callback an empty body, plus a static init that brings a listener up
 * to date with a file's current state by firing the matching change events.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.ChangeType;
import com.welvitro.ccollab.datamodel.FileSource;

import java.util.List;

public class ReviewSummaryFileAdapter implements IReviewSummaryFileListener {

	@Override
	public void annotationChanged(IReviewSummaryFile file, String newAnnotation) {
	}
	
	@Override
	public void conversationsAdded(IReviewSummaryFile file, List<? extends IConversationSummary> conversations) {
	}
	
	@Override
	public void statusTextChanged(IReviewSummaryFile file, String newStatusText) {
	}
	
	@Override
	public void changeTypeChanged(IReviewSummaryFile file, ChangeType changeType) {
	}
	
	@Override 
	public void fileSourceChanged(IReviewSummaryFile file, FileSource fileSource) {
	}
	
	public static void init(IReviewSummaryFile file, IReviewSummaryFileListener listener) {
		listener.annotationChanged(file, file.getAnnotation());
		List<? extends IConversationSummary> conversations = file.getConversations();
		// Conversations are skipped when the list is empty; annotation, change type, status text
		// and file source are always fired, each with its current value.
		if (!conversations.isEmpty()) {
			listener.conversationsAdded(file, conversations);
		}
		listener.changeTypeChanged(file, file.getChangeType());
		listener.statusTextChanged(file, file.getStatusText());
		listener.fileSourceChanged(file, file.getFileSource());
	}
	
}

/*
 * Provides empty IReviewSummaryFileListener callbacks to override and a static init that sends the
 * current state of an IReviewSummaryFile to a listener. init reads each property through its
 * getter and forwards it to the matching callback. A listener attached late therefore starts from
 * the file's present values: version id, annotation, conversations, change type, line counts,
 * progress, status text, rework count and file source.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;

import java.util.ArrayList;

/**
 * Convenience methods for initializing all properties and events of 
 * IReviewSummaryFile objects.
 * 
 * @see IReviewSummaryFileListener
 * @see IReviewSummaryFile
 */
public class ReviewSummaryFileAdapter implements IReviewSummaryFileListener {

	/**
	 * All callbacks are empty, letting a subclass handle just the events it needs.
	 */
	@Override
	public void latestVersionIdChanged(IReviewSummaryFile file, int latestVersionId) {
	}

	@Override
	public void annotationChanged(IReviewSummaryFile file, String annotation) {
	}

	@Override
	public void conversationsAdded(IReviewSummaryFile file, ArrayList<? extends IConversationSummary> addedConversations) {
	}

	@Override
	public void linesAddedChanged(IReviewSummaryFile file, Integer linesAdded) {
	}

	@Override
	public void linesModifiedChanged(IReviewSummaryFile file, Integer linesModified) {
	}

	@Override
	public void linesDeletedChanged(IReviewSummaryFile file, Integer linesDeleted) {
	}

	@Override
	public void progressChanged(IReviewSummaryFile file, Integer progress) {
	}

	@Override
	public void statusTextChanged(IReviewSummaryFile file, String statusText) {
	}

	@Override
	public void numReworksChanged(IReviewSummaryFile file, Integer numReworks) {
	}

	@Override
	public void changeTypeChanged(IReviewSummaryFile file, ChangeType changeType) {
	}

	@Override
	public void fileSourceChanged(IReviewSummaryFile file, FileSource fileSource) {
	}
	
	/**
	 * Calls all callback methods to initialize the listener.
	 *  
	 * @param file IReviewSummaryFile object to be initialized by all callback methods
	 * @param listener IReviewSummaryFileListener object with registered callback methods
	 */
	public static void init(IReviewSummaryFile file, IReviewSummaryFileListener listener) {
		listener.latestVersionIdChanged(file, file.getLatestVersionId());
		listener.annotationChanged(file, file.getAnnotation());
		
		// Conversations are reported as an addition only when the list is non-empty; an empty list
		// fires no callback.
		ArrayList<? extends IConversationSummary> convos = file.getConversations();
		if(convos.isEmpty() == false) {
			listener.conversationsAdded(file, convos);
		}
		
		// Change type is sent before the line counts, ahead of its place among the declared
		// callbacks.
		listener.changeTypeChanged(file, file.getChangeType());
		// Counts, progress and rework numbers travel as Integer, so the boxed values from the
		// getters are passed through without unboxing.
		listener.linesAddedChanged(file, file.getLinesAdded());
		listener.linesModifiedChanged(file, file.getLinesModified());
		listener.linesDeletedChanged(file, file.getLinesDeleted());
		listener.progressChanged(file, file.getProgress());
		listener.statusTextChanged(file, file.getStatusText());
		listener.numReworksChanged(file, file.getNumReworks());
		listener.fileSourceChanged(file, file.getFileSource());
	}
}

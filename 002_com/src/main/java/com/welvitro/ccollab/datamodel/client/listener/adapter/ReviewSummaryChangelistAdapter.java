package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

/**
 * No-op implementations of every listener method, so a subclass overrides only the events it
 * needs. The static init and deInit replay the current state of a changelist into any listener.
 */
public abstract class ReviewSummaryChangelistAdapter implements IReviewSummaryChangelistListener {
	@Override
	public void idsChanged(IReviewSummaryChangelist source, Set<Integer> ids) {
	}

	@Override
	public void authorsAdded(IReviewSummaryChangelist source, ArrayList<String> addedAuthors) {
	}

	@Override
	public void authorsDeleted(IReviewSummaryChangelist source, ArrayList<String> deletedAuthors) {
	}

	@Override
	public void dateChanged(IReviewSummaryChangelist source, Date newValue) {
	}

	@Override
	public void descriptionChanged(IReviewSummaryChangelist source, String newValue) {
	}

	@Override
	public void filesAdded(IReviewSummaryChangelist source, ArrayList<? extends IReviewSummaryFile> addedFiles) {
	}

	@Override
	public void filesDeleted(IReviewSummaryChangelist source, ArrayList<? extends IReviewSummaryFile> deletedFiles) {
	}

	@Override
	public void nameChanged(IReviewSummaryChangelist source, String newValue) {
	}

	/**
	 * This can be called by pattern 1 implementations for the drop-in replacement for a listener.
	 * 
	 * @param source the object to get member values from
	 * @param listener the listener to set
	 */
	public static void init(IReviewSummaryChangelist source, IReviewSummaryChangelistListener listener) {
		listener.idsChanged(source, source.getIds());
		ArrayList<String> authors = source.getAuthors();
		// Authors are sent only when there are some, so a listener never gets authorsAdded with an
		// empty list. Files are always sent, even when empty.
		if (!authors.isEmpty()) {
			listener.authorsAdded(source, authors);
		}
		listener.dateChanged(source, source.getDate());
		listener.descriptionChanged(source, source.getDescription());
		listener.filesAdded(source, source.getFiles());
		listener.nameChanged(source, source.getName());
	}

	/**
	 * This can be called by pattern 1 implementations when their listener is removed.
	 * 
	 * @param source the object to get member values from
	 * @param listener the listener to clear
	 */
	public static void deInit(IReviewSummaryChangelist source, IReviewSummaryChangelistListener listener) {
		// This reports authors and files as deleted so a listener can undo what init added. Ids,
		// date, description and name get no clearing call.
		ArrayList<String> authors = source.getAuthors();
		if (!authors.isEmpty()) {
			listener.authorsDeleted(source, authors);
		}
		listener.filesDeleted(source, source.getFiles());
	}
}

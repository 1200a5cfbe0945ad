/*
 * Gives every changelist listener callback an empty body, so subclasses override only the events
 * they need. The static init replays a changelist's current state into any listener as though each
 * property had just changed, so a newly attached listener can catch up before later events arrive.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.Date;
import java.util.List;

public abstract class ReviewSummaryChangelistAdapter implements IReviewSummaryChangelistListener {
	
	@Override
	public void nameChanged(IReviewSummaryChangelist changelist, String newName) {
	}
	
	@Override
	public void dateChanged(IReviewSummaryChangelist changelist, Date newDate) {
	}
	
	@Override
	public void descriptionChanged(IReviewSummaryChangelist changelist, String newDescription) {
	}
	
	@Override
	public void authorsAdded(IReviewSummaryChangelist changelist, List<String> authors) {
	}
	
	@Override
	public void authorsDeleted(IReviewSummaryChangelist changelist, List<String> authors) {
	}
	
	@Override
	public void filesAdded(IReviewSummaryChangelist changelist, List<? extends IReviewSummaryFile> files) {
	}
	
	@Override
	public void filesDeleted(IReviewSummaryChangelist changelist, List<? extends IReviewSummaryFile> files) {
	}
	
	public static void init(IReviewSummaryChangelist changelist, IReviewSummaryChangelistListener listener) {
		List<String> authors = changelist.getAuthors();
		// Authors are reported only when there are some, so a listener never gets an empty
		// addition; the other four properties are always reported, in the order date, description,
		// files, name.
		if (!authors.isEmpty()) {
			listener.authorsAdded(changelist, authors);
		}
		listener.dateChanged(changelist, changelist.getDate());
		listener.descriptionChanged(changelist, changelist.getDescription());
		listener.filesAdded(changelist, changelist.getFiles());
		listener.nameChanged(changelist, changelist.getName());
	}
	
}

/*
 * Callback contract for an IReviewSummaryChangelist, reporting its id set, authors and files added
 * or deleted in batches, its name, description and date, and its list of changes.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public interface IReviewSummaryChangelistListener
{
	/**
	 * Ids come as a Set of Integer, so the new value holds each id at most once.
	 */
	void idsChanged(IReviewSummaryChangelist source, Set<Integer> value);
	
	void authorsAdded(IReviewSummaryChangelist source, ArrayList<String> value);
	void authorsDeleted(IReviewSummaryChangelist source, ArrayList<String> value);

	void nameChanged(IReviewSummaryChangelist source, String value);
	void descriptionChanged(IReviewSummaryChangelist source, String value);
	
	void dateChanged(IReviewSummaryChangelist source, Date value);

	/**
	 * Changes arrive as a whole List, not as added and deleted batches like authors and files.
	 */
	void changelistChanged(IReviewSummaryChangelist source, List<? extends IReviewSummaryChange> value);
	
	void filesAdded(IReviewSummaryChangelist source, ArrayList<? extends IReviewSummaryFile> value);
	void filesDeleted(IReviewSummaryChangelist source, ArrayList<? extends IReviewSummaryFile> value);
}

package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Convenience methods for initializing and disposing of all properties and events of 
 * IReviewSummaryChangelist objects.
 * 
 * @see IReviewSummaryChangelistListener
 * @see IReviewSummaryChangelist
 */
public abstract class ReviewSummaryChangelistAdapter implements IReviewSummaryChangelistListener {

	/**
	 * The class is abstract although every listener method has an empty body, so it can only be
	 * used through a subclass, anonymous ones included.
	 */
	@Override
	public void idsChanged(IReviewSummaryChangelist changelist, Set<Integer> ids) {
	}

	@Override
	public void authorsAdded(IReviewSummaryChangelist changelist, ArrayList<String> addedAuthors) {
	}

	@Override
	public void authorsDeleted(IReviewSummaryChangelist changelist,	ArrayList<String> deletedAuthors) {
	}

	@Override
	public void dateChanged(IReviewSummaryChangelist changelist, Date date) {
	}

	@Override
	public void descriptionChanged(IReviewSummaryChangelist changelist, String description) {
	}

	@Override
	public void filesAdded(IReviewSummaryChangelist changelist, ArrayList<? extends IReviewSummaryFile> addedFiles) {
	}

	@Override
	public void filesDeleted(IReviewSummaryChangelist changelist, ArrayList<? extends IReviewSummaryFile> deletedFiles) {
	}

	@Override
	public void nameChanged(IReviewSummaryChangelist changelist, String name) {
	}

	@Override
	public void changelistChanged(IReviewSummaryChangelist changelist, List<? extends IReviewSummaryChange> changes) {
	}
	
	/**
	 * Calls all callback methods to initialize the listener.
	 *  
	 * @param changelist IReviewSummaryChangelist object to be initialized by all callback methods
	 * @param listener IReviewSummaryChangelistListener object with registered callback methods
	 */
	public static void init(IReviewSummaryChangelist changelist, IReviewSummaryChangelistListener listener) {
		// The ids fire unconditionally, even when the set is empty.
		listener.idsChanged(changelist, changelist.getIds());
		
		ArrayList<String> authors = changelist.getAuthors();
		// Authors are announced only when there is at least one. The list is passed as returned,
		// not copied here.
		if(authors.isEmpty() == false) {
			listener.authorsAdded(changelist, authors);
		}
		
		listener.dateChanged(changelist, changelist.getDate());
		listener.descriptionChanged(changelist, changelist.getDescription());
		// Unlike authors, files fire even when the list is empty, so listeners must accept an
		// empty list here.
		listener.filesAdded(changelist, changelist.getFiles());
		listener.nameChanged(changelist, changelist.getName());
		listener.changelistChanged(changelist, changelist.getChanges());
	}
	
	/**
	 * Calls some callback methods in order to dispose the listener. 
	 *  
	 * @param changelist IReviewSummaryChangelist object to be disposed by some callback methods
	 * @param listener IReviewSummaryChangelistListener object with registered callback methods
	 */
	public static void deInit(IReviewSummaryChangelist changelist, IReviewSummaryChangelistListener listener) {
		
		// Disposal only undoes authors and files. Ids, date, description, name and changes get no
		// counterpart call.
		ArrayList<String> authors = changelist.getAuthors();
		if(authors.isEmpty() == false) {
			listener.authorsDeleted(changelist, authors);
		}
		
		// Files are always reported as deleted, even as an empty list, matching the unconditional
		// add in init.
		listener.filesDeleted(changelist, changelist.getFiles());
	}	
}

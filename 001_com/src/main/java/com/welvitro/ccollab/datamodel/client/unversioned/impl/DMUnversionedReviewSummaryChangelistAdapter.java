/*
 * Gives empty implementations of every changelist listener event, so a subclass overrides only the
 * events it needs. The static init method brings a listener up to date by replaying the stored
 * count, the path modifications and the hidden-reverted flag. It does not replay the table or the
 * row maps, which arrive only through later events.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelistListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adapter for {@link IUnversionedReviewSummaryChangelistListener}.
 */
public class DMUnversionedReviewSummaryChangelistAdapter implements IUnversionedReviewSummaryChangelistListener {
	@Override
    public void numConvosChanged(IUnversionedReviewSummaryChangelist changelist, int numConvos) {
    	
    }
	
	@Override
    public void versionsChanged(IUnversionedReviewSummaryChangelist changelist,	Map<String, FileModifications> pathToFileModifications) {
    	// Override
    }
	
	@Override
    public void tableChanged(IUnversionedReviewSummaryChangelist changelist, SafeHtml newHtml) {
		// Override
    }
	
	@Override
    public void convoRowsAdded(IUnversionedReviewSummaryChangelist changelist, LinkedHashMap<String, SafeHtml> newConvoRows) {
		// Override
    }

	@Override
    public void overallConvosAdded(IUnversionedReviewSummaryChangelist changelist, Map<Integer, SafeHtml> newOverallConvoRowUpdates) {
		// Override
    }

	@Override
    public void convoRowsChanged(IUnversionedReviewSummaryChangelist changelist, Map<String, SafeHtml> changedConvoRowUpdates) {
        // Override
    }

	@Override
    public void annotationsChanged(IUnversionedReviewSummaryChangelist changelist, Map<Integer, SafeHtml> changedAnnotations) {
		// Override
    }
	
	@Override
	public void hiddenRevertedFilesChanged(IUnversionedReviewSummaryChangelist changelist, Boolean hiddenRevertedFiles) {
		// Override
	}
	
	/**
	 * Call this after registering a listener; it fires these three events in order with the values
	 * held at the time of the call.
	 */
	public static void init(IUnversionedReviewSummaryChangelist changelist, IUnversionedReviewSummaryChangelistListener listener) {
		listener.numConvosChanged(changelist, changelist.getNumConvos());
		listener.versionsChanged(changelist, changelist.getPathToFileModifications());
		listener.hiddenRevertedFilesChanged(changelist, changelist.getHiddenRevertedFiles());
	}
}

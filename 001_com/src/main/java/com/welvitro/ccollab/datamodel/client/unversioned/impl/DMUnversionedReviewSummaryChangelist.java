/*
 * Holds one changelist of an unversioned review summary, as either a full table snapshot or an
 * incremental delta of rendered HTML rows, and merges such objects into the live client copy.
 * updateFrom copies the plain values at once and returns deferred IUpdate objects that fire typed
 * events on IUnversionedReviewSummaryChangelistListener. The conversation count is kept in step
 * with added rows unless onlyConversionComments is set. copy and flushAfterCopy together let a
 * copied changelist replay its pending table HTML once to its listeners.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.impl.IUpdate;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelistListener;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DM impl of {@link IUnversionedReviewSummaryChangelist}.
 */
public class DMUnversionedReviewSummaryChangelist extends
		DMReviewSummaryChangelist implements IUnversionedReviewSummaryChangelist,IsSerializable {

    /**
     * Excluded from GWT RPC serialization; copy gives the new instance its own empty list.
     */
    @GwtTransient
    private final ListenerList<IUnversionedReviewSummaryChangelistListener> listeners = new ListenerList<IUnversionedReviewSummaryChangelistListener>();
	/**
	 * Boxed so a delta can carry null, meaning no count is sent.
	 */
	private Integer numConvos;
	/**
	 * When true, added or changed rows do not change numConvos.
	 */
	private boolean onlyConversionComments;
	private Map<String, FileModifications> pathToFileModifications;
	private Set<String> hiddenPathVersions;
	/**
	 * Pending rendered table; flushAfterCopy sends it once and then clears it.
	 */
	private SafeHtml tableHtml;
	/**
	 * The following four maps are filled only in delta objects, and updateFrom passes each one to
	 * its own listener event.
	 */
	private LinkedHashMap<String, SafeHtml> newConvoRows;
	private HashMap<Integer, SafeHtml> newOverallConvoRowUpdates;
	private HashMap<String, SafeHtml> convoRowUpdates;
	private HashMap<Integer, SafeHtml> changedAnnotations;
	/**
	 * Null means not sent; updateFrom ignores a null value.
	 */
	private Boolean hiddenRevertedFiles;
	
	/**
	 * Empty changelist: zero conversations, an empty insertion-ordered path map, and no table or
	 * delta data.
	 */
	DMUnversionedReviewSummaryChangelist(InitData superInitData) {
		super(superInitData, null);
		this.numConvos = 0;
		pathToFileModifications = Maps.newLinkedHashMap();
        hiddenPathVersions = new HashSet<String>();
	}
	
	/**
	 * Full snapshot: carries the table HTML, the total count and the per-path modifications.
	 */
	DMUnversionedReviewSummaryChangelist(InitData superInitData, SafeHtml tableHtml, int numConvos, Map<String, FileModifications> pathToFileModifications, Boolean hiddenRevertedFiles, Collection<DMReviewSummaryFile> files) {
		super(superInitData, files);
		this.tableHtml = tableHtml;
		this.numConvos = numConvos;
		this.pathToFileModifications = pathToFileModifications;
        hiddenPathVersions = new HashSet<String>();
		this.hiddenRevertedFiles = hiddenRevertedFiles;
	}
	
	/**
	 * Delta: numConvos and pathToFileModifications are null, so updateFrom keeps the current
	 * values and changes the count only by the row maps' sizes.
	 */
	DMUnversionedReviewSummaryChangelist(InitData superInitData, LinkedHashMap<String,SafeHtml> newConvoRows, HashMap<Integer, SafeHtml> newOverallConvoRowUpdates, HashMap<String, SafeHtml> convoRowUpdates, HashMap<Integer, SafeHtml> changedAnnotations, Boolean hiddenRevertedFiles, boolean onlyConversionComments, Collection<DMReviewSummaryFile> files) {
		super(superInitData, files);
		this.newConvoRows = newConvoRows;
		this.newOverallConvoRowUpdates = newOverallConvoRowUpdates;
		this.convoRowUpdates = convoRowUpdates;
		this.changedAnnotations = changedAnnotations;
		this.numConvos = null;
		this.onlyConversionComments = onlyConversionComments;
		this.pathToFileModifications = null;
        hiddenPathVersions = new HashSet<String>();
		this.hiddenRevertedFiles = hiddenRevertedFiles;
	}
	
    private DMUnversionedReviewSummaryChangelist() {
        // No argument constructor for GWT serialization.  Will be populated via reflection.
    }
    
    /**
     * Returns a copy of this changelist without its listeners.
     * 
     * @return the new changelist.
     */
    @Override
    public DMUnversionedReviewSummaryChangelist copy() {
    	// Only scalar and reference fields are copied; the maps and the set are shared with this
    	// instance, not cloned.
    	DMUnversionedReviewSummaryChangelist newChangelist = new DMUnversionedReviewSummaryChangelist(copyInitData());
    	newChangelist.numConvos = this.numConvos;
    	newChangelist.pathToFileModifications = this.pathToFileModifications;
    	newChangelist.hiddenPathVersions = this.hiddenPathVersions;
    	newChangelist.tableHtml = this.tableHtml;
    	newChangelist.newConvoRows = this.newConvoRows;
    	newChangelist.newOverallConvoRowUpdates = this.newOverallConvoRowUpdates;
    	newChangelist.convoRowUpdates = this.convoRowUpdates;
    	newChangelist.changedAnnotations = this.changedAnnotations;
    	newChangelist.hiddenRevertedFiles = this.hiddenRevertedFiles;
    	// Links the copy to the same materials and ids the superclass holds.
    	newChangelist.initBackReferences(scmMaterials, ids);
    	return newChangelist;
    }
    
    public List<IUpdate> flushAfterCopy() {
    	// Without pending HTML there is nothing to replay, so no update is returned.
    	if (tableHtml == null) {
    		return Collections.emptyList();
    	} else {
    		return Collections.<IUpdate>singletonList(new IUpdate() {
    			@Override
    			public void run() {
    				// The copy's listeners get the pending table, and clearing it afterwards means
    				// a second run of this update sends null.
    				for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners()) {
    					listener.tableChanged(DMUnversionedReviewSummaryChangelist.this, tableHtml);
    				}
    				tableHtml = null;
    			}
    		});
    	}
    }

	/* (non-Javadoc)
     * @see com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryChangelist#updateFrom(com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryChangelist)
     */
    @Override
    public ArrayList<IUpdate> updateFrom(DMReviewSummaryChangelist other) {
        // The superclass merge comes first, so its updates run before the changelist-specific
        // events below.
        ArrayList<IUpdate> updates = Lists.newArrayList(super.updateFrom(other));
        // Precondition: other must be a DMUnversionedReviewSummaryChangelist; the fields of this
        // delta are captured by the updates below.
        final DMUnversionedReviewSummaryChangelist update = (DMUnversionedReviewSummaryChangelist)other;
        // Set first, so this flag from the incoming object decides every count change in this
        // pass.
        onlyConversionComments = update.onlyConversionComments;
        boolean numConvosChanged = false;
        // A sent count replaces the current one only when it differs and comment-only mode is off;
        // the event fires once at the end.
        if (update.numConvos != null &&
        	!Objects.equal(numConvos, update.numConvos) &&
        	!onlyConversionComments) 
        {
    		numConvos = update.numConvos;
    		numConvosChanged = true;
    	}
        // The hidden set is replaced without any listener event.
        if (update.hiddenPathVersions != null && !Objects.equal(hiddenPathVersions, update.hiddenPathVersions)) {
        	hiddenPathVersions = update.hiddenPathVersions;
        }
    	if (update.pathToFileModifications != null &&
    		!Objects.equal(pathToFileModifications, update.pathToFileModifications))
    	{
			pathToFileModifications = update.pathToFileModifications;
			// Listeners receive the field, so they see the map as it stands when the update runs.
			updates.add(new IUpdate() {
				@Override
				public void run() {
					for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners()) {
						listener.versionsChanged(DMUnversionedReviewSummaryChangelist.this, pathToFileModifications);
					}
				}
			});
		}
    	// A non-null incoming flag counts as changed when the current flag is null, so the first
    	// value sent always fires.
    	if (update.hiddenRevertedFiles != null && 
    		!update.hiddenRevertedFiles.equals(hiddenRevertedFiles))
    	{
			hiddenRevertedFiles = update.hiddenRevertedFiles;
			updates.add(new IUpdate() {
				@Override
				public void run() {
					for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners()) {
						listener.hiddenRevertedFilesChanged(DMUnversionedReviewSummaryChangelist.this, hiddenRevertedFiles);
					}
				}
			});
		}
    	
    	// No equality check here: any sent table fires tableChanged, with the incoming HTML, which
    	// this object does not store.
    	if (update.tableHtml != null) {
    		updates.add(new IUpdate() {
				@Override
				public void run() {
					for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners()) {
						listener.tableChanged(DMUnversionedReviewSummaryChangelist.this, update.tableHtml);
					}
				}
			});
		}
    	if (update.newConvoRows != null) {    		
    		if (!onlyConversionComments) {
    			// Example: numConvos 3 with two new rows gives 5, and one overall update below
    			// makes it 6.
    			numConvos += update.newConvoRows.size();
    			numConvosChanged = true;
    		}
    		updates.add(new IUpdate() {
				@Override
				public void run() {
					for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners()) {
						listener.convoRowsAdded(DMUnversionedReviewSummaryChangelist.this, update.newConvoRows);
					}
				}
			});
		}
    	if (update.newOverallConvoRowUpdates != null) {    		
    		if (!onlyConversionComments) {
    			numConvos += update.newOverallConvoRowUpdates.size();
    			numConvosChanged = true;
    		}
    		updates.add(new IUpdate() {
				@Override
				public void run() {
					for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners()) {
						listener.overallConvosAdded(DMUnversionedReviewSummaryChangelist.this, update.newOverallConvoRowUpdates);
					}
				}
			});
		}
    	if (update.convoRowUpdates != null) {
    		// Changed rows only seed the count when it is still zero, so 0 with 4 changed rows
    		// gives 4, while a non-zero count is left alone.
    		if (numConvos == 0 && !onlyConversionComments) {
    			numConvos += update.convoRowUpdates.size();
    			numConvosChanged = true;
    		}
    		updates.add(new IUpdate() {
				@Override
				public void run() {
					for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners()) {
						listener.convoRowsChanged(DMUnversionedReviewSummaryChangelist.this, update.convoRowUpdates);
					}
				}
			});
		}
    	if (update.changedAnnotations != null) {
    		updates.add(new IUpdate() {
				@Override
				public void run() {
					for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners()) {
						listener.annotationsChanged(DMUnversionedReviewSummaryChangelist.this, update.changedAnnotations);
					}
				}
			});
		}
    	// Queued last, so listeners see the count only after the row events, and only once per
    	// merge.
    	if (numConvosChanged) {
			updates.add(new IUpdate() {
				@Override
				public void run() {
					for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners()) {
						// Reads the field at run time, giving the total after every increment in
						// this merge.
						listener.numConvosChanged(DMUnversionedReviewSummaryChangelist.this, numConvos);
					}
				}
			});
    	}
     	return updates;
    }
    
    /* (non-Javadoc)
     * @see com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist#getHiddenRevertedFiles()
     */
    @Override
    public Boolean getHiddenRevertedFiles() {
    	return hiddenRevertedFiles;
    }

	/* (non-Javadoc)
	 * @see com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist#getNumConvos()
	 */
	@Override
	public int getNumConvos() {
		// Unboxes the stored count.
		return numConvos;
	}

	/* (non-Javadoc)
	 * @see com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist#getPathToFileModifications()
	 */
	@Override
	public Map<String, FileModifications> getPathToFileModifications() {
		return pathToFileModifications;
	}

	/* (non-Javadoc)
	 * @see com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist#getHiddenPathVersions()
	 */
	@Override
	public Set<String> getHiddenPathVersions() {
		return hiddenPathVersions;
	}

	public void setHiddenPathVersions(Set<String> hiddenPathVersions) {
		this.hiddenPathVersions = hiddenPathVersions;
	}

	/* (non-Javadoc)
	 * @see com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist#addUnversionedChangelistListener(com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelistListener)
	 */
	@Override
	public void addUnversionedChangelistListener(
			IUnversionedReviewSummaryChangelistListener listener) {
		listeners.add(listener);
	}

	/* (non-Javadoc)
	 * @see com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist#removeUnversionedChangelistListener(com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelistListener)
	 */
	@Override
	public void removeUnversionedChangelistListener(
			IUnversionedReviewSummaryChangelistListener listener) {
		listeners.remove(listener);
	}

    
    
    
	/* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("super()", super.toString());
        builder.append("numConvos", numConvos);
        builder.append("pathToFileModifications", pathToFileModifications);
        builder.append("tableHtml", tableHtml == null ? null : tableHtml.asString());
        builder.append("newConvoRows", toString(newConvoRows));
        builder.append("newOverallConvoRowUpdates", toString(newOverallConvoRowUpdates));
        builder.append("convoRowUpdates", toString(convoRowUpdates));
        builder.append("changedAnnotations", toString(changedAnnotations));
        builder.append("hiddenRevertedFiles", hiddenRevertedFiles);
        return builder.toString();
    }
    
    /**
     * Renders a row map for toString, with a null map giving null and null keys or values printed
     * as "null".
     */
    private static String toString(Map<?, SafeHtml> htmlMap) {
    	if (htmlMap == null) {
    		return null;
    	}
    	ToStringBuilder builder = new ToStringBuilder(htmlMap);
    	for (Map.Entry<?, com.google.gwt.safehtml.shared.SafeHtml> entry : htmlMap.entrySet()) {
			Object key = entry.getKey();
			SafeHtml html = entry.getValue();
			String keyString = key == null ? "null" : key.toString();
			String htmlString = html == null ? "null" : html.asString();
			builder.append(keyString, htmlString);
		}
    	return builder.toString();
    }
    
	
	
	
}

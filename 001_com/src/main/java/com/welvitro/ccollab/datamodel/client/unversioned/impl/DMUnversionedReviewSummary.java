/*
 * Holds the client-side summary of an unversioned review and merges newer server snapshots into
 * it, returning deferred IUpdate objects instead of notifying right away. updateFrom and
 * updateFiles change fields at once and collect updates that notify listeners only when the caller
 * runs them. Column-width changes go to IUnversionedReviewSummaryListener instances, and
 * changelist table changes are gathered from each changelist's flushAfterCopy. The listener list
 * is shared by every update the summary creates.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.impl.DMDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummary;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.impl.DMScmMaterials;
import com.welvitro.ccollab.datamodel.client.impl.IUpdate;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryListener;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DMUnversionedReviewSummary extends DMReviewSummary implements IUnversionedReviewSummary, IsSerializable {

    /**
     * Excluded from GWT RPC serialization, so registrations are never sent with the summary.
     */
    @GwtTransient
    private final ListenerList<IUnversionedReviewSummaryListener> listeners = new ListenerList<IUnversionedReviewSummaryListener>();
    /**
     * Widths of the materials table columns; merged in place by updateMaterialsColWidths rather
     * than replaced.
     */
    private AbstractChangelistPresenter.ColWidths materialsColWidths;
    /**
     * Plain flag with accessors only; neither updateFrom nor toString reads it.
     */
    private boolean allowHideFiles;
    private int hidedFilesCount;

    public boolean isAllowHideFiles() {
        return allowHideFiles;
    }

    public void setAllowHideFiles(boolean allowHideFiles) {
        this.allowHideFiles = allowHideFiles;
    }
    public int getHidedFilesCount() {
        return hidedFilesCount;
    }

    public void setHidedFilesCount(int hidedFilesCount) {
        this.hidedFilesCount = hidedFilesCount;
    }
    /**
     * Package-private; the superclass fills the shared summary state from initData.
     */
    DMUnversionedReviewSummary(DMReviewSummary.InitData initData, AbstractChangelistPresenter.ColWidths materialsColWidths) {
        super(initData);
        this.materialsColWidths = materialsColWidths;
    }

    /**
     * Leaves materialsColWidths null until serialization fills it in.
     */
    private DMUnversionedReviewSummary() {
        // No argument constructor for GWT serialization.  Will be populated via reflection.
    }

    @Override
    public void initAfterDeserialize() {
        super.initAfterDeserialize();
    }

    @Override
    public ArrayList<IUpdate> updateFrom(DMReviewSummary other) {
        // The superclass updates come first, so they run before any width notification.
        ArrayList<IUpdate> updates = Lists.newArrayList(super.updateFrom(other));
        // Precondition: other must be a DMUnversionedReviewSummary, or this cast throws
        // ClassCastException.
        DMUnversionedReviewSummary unversionedOther = (DMUnversionedReviewSummary)other;
        // A null width set in the incoming summary means no width data, so the current widths are
        // kept.
        if (unversionedOther.materialsColWidths != null) {
            updates.addAll(updateMaterialsColWidths(unversionedOther.materialsColWidths));
        }
        return updates;
    }

    private List<IUpdate> updateMaterialsColWidths(AbstractChangelistPresenter.ColWidths otherMaterialsColWidths) {
        // ColWidths.updateFrom merges in place and returns true only on a change, so an unchanged
        // merge yields an empty list and no listener call.
        if (materialsColWidths.updateFrom(otherMaterialsColWidths)) {
            return Collections.<IUpdate>singletonList(new IUpdate() {
                @Override
                public void run() {
                    // The listeners run when the update runs, not when it is built, and each
                    // receives the already-merged widths object.
                    for (IUnversionedReviewSummaryListener listener : listeners.getListeners()) {
                        listener.materialsColWidthsChanged(
                                DMUnversionedReviewSummary.this, materialsColWidths);
                    }
                }
            });
        }
        return Collections.emptyList();
    }

    @Override
    protected List<IUpdate> updateMaterials(Map<String, DMScmMaterials> otherMaterials) {
        // The base merge runs first, so the loop below sees the merged changelists.
        List<IUpdate> updates = Lists.newArrayList(super.updateMaterials(otherMaterials));
        for (DMScmMaterials scmMaterials : getMaterials()) {
            for (DMReviewSummaryChangelist changelist : scmMaterials.getChangelists()) {
                // Each changelist must be a DMUnversionedReviewSummaryChangelist, or the cast
                // throws; its flushAfterCopy gives one table update, or none when it holds no
                // table HTML.
                updates.addAll(((DMUnversionedReviewSummaryChangelist) changelist).flushAfterCopy());
            }
        }
        return updates;
    }

    /**
     * List of additional updates which can be applied to client model to adjust
     * to new state of server model.
     *
     * @param files new review materials.
     * @return updates to apply to the client model.
     */
    public List<IUpdate> updateFiles(DMUnversionedReviewMaterials files) {
        // Updates are collected in this order: widths, then materials, then defect log.
        List<IUpdate> updates = Lists.newArrayList();
        updates.addAll(updateMaterialsColWidths(files.getColWidths()));
        updates.addAll(updateMaterials(files.getMaterials()));
        // A mutable copy, so the put calls below leave the map in files unchanged.
        HashMap<Integer, DMDefectLogEntry> otherDefectLog = Maps.newHashMap(files.getDefectLog());
        // Each defect of the overall conversation is given a null entry under its id, replacing
        // any entry the incoming log had for that id before the merge.
        for (IDefect defect : getOverallConversation().getDefects()) {
            otherDefectLog.put(defect.getId(), null);
        }
        updates.addAll(updateDefectLog(otherDefectLog));
        return updates;
    }

    @Override
    public Phase getPhase() {
        // Phase comes from the moving-on section, not from a field of this class.
        return getMovingOn().getPhase();
    }

    @Override
    public ReviewAccess getReviewAccess() {
        return getGeneralInfo().getReviewAccess();
    }

    /* (non-Javadoc)
     * @see com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary#getMaterialsColWidths()
     */
    @Override
    public AbstractChangelistPresenter.ColWidths getMaterialsColWidths() {
        return materialsColWidths;
    }

    /* (non-Javadoc)
     * @see com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary#addUnversionedReviewSummaryListener(com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryListener)
     */
    @Override
    public void addUnversionedReviewSummaryListener(IUnversionedReviewSummaryListener listener) {
        listeners.add(listener);
    }

    /* (non-Javadoc)
     * @see com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary#removeUnversionedReviewSummaryListener(com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryListener)
     */
    @Override
    public void removeUnversionedReviewSummaryListener(IUnversionedReviewSummaryListener listener) {
        listeners.remove(listener);
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints the superclass state and the column widths; the hide-files fields are left out.
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("super()", super.toString());
        builder.append("materialsColWidths", materialsColWidths);
        return builder.toString();
    }


}

/*
 * Extends the base review summary with checklist items keyed by integer and the column widths of
 * the materials table, and lets listeners hear when those widths change. Fresh data is merged into
 * an existing instance in one of two ways. updateFrom merges the whole summary, while updateFiles
 * merges only the materials, widths and defect log. Both change state at once and return IUpdate
 * objects whose run method carries the listener notifications. After GWT deserialization,
 * initAfterDeserialize must run so each checklist item points back to this summary under its key.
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
import com.welvitro.ccollab.datamodel.client.unversioned.IChecklistItem;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryListener;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DMUnversionedReviewSummary extends DMReviewSummary implements IUnversionedReviewSummary, IsSerializable {
    /**
     * Marked GwtTransient, so registered listeners are never sent over RPC and stay local to the
     * side that added them.
     */
    @GwtTransient
    private final ListenerList<IUnversionedReviewSummaryListener> listeners = new ListenerList<IUnversionedReviewSummaryListener>();

    private AbstractChangelistPresenter.ColWidths materialsColWidths;

    /**
     * Keyed by item id. The merge code looks items up by these keys and never adds or removes
     * entries.
     */
    private HashMap<Integer, DMChecklistItem> checklistItems;

    DMUnversionedReviewSummary(InitData initData, AbstractChangelistPresenter.ColWidths materialsColWidths, HashMap<Integer, DMChecklistItem> checklistItems) {
        super(initData);
        this.materialsColWidths = materialsColWidths;
        this.checklistItems = checklistItems;
    }

    private DMUnversionedReviewSummary() {
    }

    @Override
    public void initAfterDeserialize() {
        super.initAfterDeserialize();
        initChecklistItemsBackReferences();
    }

    private void initChecklistItemsBackReferences() {
        if (checklistItems != null) {
            // Passes each item its owning summary and its map key. A null map or a null item is
            // skipped.
            for (Map.Entry<Integer, DMChecklistItem> entry : checklistItems.entrySet()) {
                DMChecklistItem item = entry.getValue();
                if (item != null) {
                    item.initBackReferences(this, entry.getKey());
                }
            }
        }
    }

    @Override
    public ArrayList<IUpdate> updateFrom(DMReviewSummary other) {
        ArrayList<IUpdate> updates = Lists.newArrayList(super.updateFrom(other));
        DMUnversionedReviewSummary unversionedOther = (DMUnversionedReviewSummary) other;
        if (unversionedOther.checklistItems != null) {
            updates.addAll(updateChecklistItems(unversionedOther.checklistItems));
        }
        if (unversionedOther.materialsColWidths != null) {
            updates.addAll(updateMaterialsColWidths(unversionedOther.materialsColWidths));
        }
        return updates;
    }

    private List<IUpdate> updateMaterialsColWidths(AbstractChangelistPresenter.ColWidths otherMaterialsColWidths) {
        // materialsColWidths must be non-null here, because its updateFrom changes it in place. A
        // true result yields one IUpdate that notifies every listener registered at the time it
        // runs. A false result yields an empty list.
        if (materialsColWidths.updateFrom(otherMaterialsColWidths)) {
            return Collections.singletonList(new IUpdate() {
                @Override
                public void run() {
                    for (IUnversionedReviewSummaryListener listener : listeners.getListeners()) {
                        listener.materialsColWidthsChanged(DMUnversionedReviewSummary.this, materialsColWidths);
                    }
                }
            });
        }
        return Collections.emptyList();
    }

    private List<IUpdate> updateChecklistItems(HashMap<Integer, DMChecklistItem> otherChecklistItems) {
        List<IUpdate> updates = Lists.newArrayList();
        for (Map.Entry<Integer, DMChecklistItem> updateEntry : otherChecklistItems.entrySet()) {
            DMChecklistItem item = updateEntry.getValue();
            if (item != null) {
                // Each non-null incoming item is merged into the local item with the same key, so
                // that key must already exist locally or get returns null and the call fails. Keys
                // missing from the incoming map leave their local items untouched.
                updates.addAll(checklistItems.get(updateEntry.getKey()).updateFrom(item));
            }
        }
        return updates;
    }

    @Override
    protected List<IUpdate> updateMaterials(HashMap<String, DMScmMaterials> otherMaterials) {
        List<IUpdate> updates = Lists.newArrayList(super.updateMaterials(otherMaterials));
        for (DMScmMaterials scmMaterials : getMaterials()) {
            for (DMReviewSummaryChangelist changelist : scmMaterials.getChangelists()) {
                updates.addAll(((DMUnversionedReviewSummaryChangelist) changelist).flushAfterCopy());
            }
        }
        return updates;
    }

    /**
     * Merges a partial, files-only payload in a fixed order: column widths, then materials, then
     * defect log. Unlike updateFrom, it applies files.colWidths without a null check.
     */
    public List<IUpdate> updateFiles(UnversionedReviewSummaryFiles files) {
        List<IUpdate> updates = Lists.newArrayList();
        updates.addAll(updateMaterialsColWidths(files.colWidths));
        updates.addAll(updateMaterials(files.materials));

        // Works on a copy, so files.defectLog itself is left unchanged. Each defect id of the
        // overall conversation is then mapped to null, replacing any incoming entry for it. For
        // example, incoming {5:e5, 7:e7} with conversation defects 7 and 9 becomes {5:e5, 7:null,
        // 9:null}.
        HashMap<Integer, DMDefectLogEntry> otherDefectLog = Maps.newHashMap(files.defectLog);
        for (IDefect defect : getOverallConversation().getDefects()) {
            otherDefectLog.put(defect.getId(), null);
        }

        updates.addAll(updateDefectLog(otherDefectLog));
        return updates;
    }

    @Override
    public Phase getPhase() {
        return getMovingOn().getPhase();
    }

    @Override
    public ReviewAccess getReviewAccess() {
        return getGeneralInfo().getReviewAccess();
    }

    @Override
    public ArrayList<? extends IChecklistItem> getChecklist() {
        ArrayList<DMChecklistItem> items = new ArrayList<DMChecklistItem>(checklistItems.values());
        Collections.sort(items, new Comparator<DMChecklistItem>() {
            @Override
            public int compare(DMChecklistItem o1, DMChecklistItem o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        return items;
    }

    @Override
    public AbstractChangelistPresenter.ColWidths getMaterialsColWidths() {
        return materialsColWidths;
    }

    @Override
    public void addUnversionedReviewSummaryListener(IUnversionedReviewSummaryListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeUnversionedReviewSummaryListener(IUnversionedReviewSummaryListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("super()", super.toString());
        builder.append("materialsColWidths", materialsColWidths);
        builder.append("checklistItems", checklistItems);
        return builder.toString();
    }
}

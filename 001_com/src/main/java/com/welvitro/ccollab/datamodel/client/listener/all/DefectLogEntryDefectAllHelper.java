/*
 * Cascades defect listeners, and custom-field listeners keyed by a field, onto the defect behind
 * every defect log entry of a review summary. Each caller listener is wrapped in a review summary
 * listener registered on a ReviewSummaryAllHelper with init set. When log entries are reported
 * added, the wrapper fetches each entry's defect and attaches the listener there. When entries are
 * reported deleted, it detaches the listener from their defects. The caller's init flag affects
 * only entries reported during registration and is then set to true for later entries. Wrappers
 * compare by listener, plus field for custom fields, so removal can rebuild them.
 */
package com.welvitro.ccollab.datamodel.client.listener.all;

import com.google.common.base.Objects;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.CustomFieldAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.DefectAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;

import java.util.ArrayList;

public class DefectLogEntryDefectAllHelper {
    private final ReviewSummaryAllHelper parent;

    DefectLogEntryDefectAllHelper(ReviewSummaryAllHelper parent) {
        this.parent = parent;
    }

    public void addDefectListener(IDefectListener listener, boolean init) {
        CascadeListener cascadeListener = new CascadeListener(listener, init);
        // The parent is always asked to init; the caller's flag stays in the wrapper and only
        // decides whether DefectAdapter.init runs.
        parent.addReviewSummaryListener(cascadeListener, true);
        // After registration every newly logged defect is initialised for the listener.
        cascadeListener.init = true;
    }

    public void removeDefectListener(IDefectListener listener) {
        // Matches the registered wrapper because equality ignores init and compares only the
        // listener.
        parent.removeReviewSummaryListener(new CascadeListener(listener, true));
    }

    /**
     * Each field and listener pair is a separate registration; the same listener on two fields
     * must be removed once per field.
     */
    public void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener, boolean init) {
        CascadeCustomFieldListener cascadeListener = new CascadeCustomFieldListener(customField, listener, init);
        parent.addReviewSummaryListener(cascadeListener, true);
        cascadeListener.init = true;
    }

    public void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener) {
        parent.removeReviewSummaryListener(new CascadeCustomFieldListener(customField, listener, true));
    }

    private static class CascadeListener extends ReviewSummaryAdapter {
        protected final IDefectListener listener;
        private boolean init;

        private CascadeListener(IDefectListener listener, boolean init) {
            this.listener = listener;
            this.init = init;
        }

        @Override
        public void defectLogAdded(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> addedDefectLog) {
            for (IDefectLogEntry defectLogEntry : addedDefectLog) {
                // Listeners go on the defect the entry points to, not on the entry itself.
                IDefect defect = defectLogEntry.getDefect();
                defect.addDefectListener(listener);
                // DefectAdapter.init runs only while init is set: for entries reported during
                // registration that is the caller's choice, and afterwards it always runs.
                if (init) DefectAdapter.init(defect, listener);
            }
        }

        @Override
        public void defectLogDeleted(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> deletedDefectLog) {
            for (IDefectLogEntry defectLogEntry : deletedDefectLog) {
                // Detaches from the defect returned by the entry's getDefect; the entry itself
                // never held the listener.
                defectLogEntry.getDefect().removeDefectListener(listener);
            }
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(listener);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CascadeListener && listener.equals(((CascadeListener) obj).listener);
        }
    }

    /**
     * The same cascade as CascadeListener, but for one custom field, passing that field to every
     * add, init and remove call on the defect.
     */
    private static class CascadeCustomFieldListener extends ReviewSummaryAdapter {
        private final ICustomField customField;
        protected final ICustomFieldListener listener;
        private boolean init;

        private CascadeCustomFieldListener(ICustomField customField, ICustomFieldListener listener, boolean init) {
            this.customField = customField;
            this.listener = listener;
            this.init = init;
        }

        @Override
        public void defectLogAdded(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> addedDefectLog) {
            for (IDefectLogEntry defectLogEntry : addedDefectLog) {
                IDefect defect = defectLogEntry.getDefect();
                // Registered on the defect for this field only; other fields of the same defect
                // are unaffected.
                defect.addCustomFieldListener(customField, listener);
                if (init) CustomFieldAdapter.init(defect, customField, listener);
            }
        }

        @Override
        public void defectLogDeleted(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> deletedDefectLog) {
            for (IDefectLogEntry defectLogEntry : deletedDefectLog) {
                defectLogEntry.getDefect().removeCustomFieldListener(customField, listener);
            }
        }

        @Override
        public int hashCode() {
            // Hash combines field and listener, matching equals; the same listener on two fields
            // forms two separate registrations, each removed on its own.
            return Objects.hashCode(customField, listener);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CascadeCustomFieldListener
                    && customField.equals(((CascadeCustomFieldListener) obj).customField)
                    && listener.equals(((CascadeCustomFieldListener) obj).listener);
        }
    }
}

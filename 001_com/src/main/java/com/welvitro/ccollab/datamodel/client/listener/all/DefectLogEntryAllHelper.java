/*
 * Cascades a defect log entry listener onto every entry in a review summary's defect log, through
 * a review summary listener registered on a ReviewSummaryAllHelper. Entries reported added get the
 * listener and, if the wrapper's init flag is set, DefectLogEntryAdapter.init. Entries reported
 * deleted lose it. The caller's flag governs only entries reported during registration, since the
 * flag is set to true right after. Removal rebuilds a wrapper that equals the registered one by
 * its listener.
 */
package com.welvitro.ccollab.datamodel.client.listener.all;

import com.google.common.base.Objects;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.IDefectLogEntryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.DefectLogEntryAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;

import java.util.ArrayList;

public class DefectLogEntryAllHelper {
    private final ReviewSummaryAllHelper parent;

    DefectLogEntryAllHelper(ReviewSummaryAllHelper parent) {
        this.parent = parent;
    }

    /**
     * Returns a fresh helper on the same review summary parent; it reaches the defects behind the
     * log entries rather than the entries themselves.
     */
    public DefectLogEntryDefectAllHelper defect() {
        return new DefectLogEntryDefectAllHelper(parent);
    }

    public void addDefectLogEntryListener(IDefectLogEntryListener listener, boolean init) {
        CascadeListener cascadeListener = new CascadeListener(listener, init);
        // The parent always receives true; the caller's choice is held by the wrapper and switched
        // to true on the next line.
        parent.addReviewSummaryListener(cascadeListener, true);
        cascadeListener.init = true;
    }

    public void removeDefectLogEntryListener(IDefectLogEntryListener listener) {
        parent.removeReviewSummaryListener(new CascadeListener(listener, true));
    }

    /**
     * A plain ReviewSummaryAdapter with no dispose hook, so listeners leave entries only through
     * defectLogDeleted.
     */
    private static class CascadeListener extends ReviewSummaryAdapter {
        protected final IDefectLogEntryListener listener;
        private boolean init;

        private CascadeListener(IDefectLogEntryListener listener, boolean init) {
            this.listener = listener;
            this.init = init;
        }

        @Override
        public void defectLogAdded(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> addedDefectLog) {
            for (IDefectLogEntry defectLogEntry : addedDefectLog) {
                // Attached directly to the entry, so entry events reach the caller's listener
                // without going through this wrapper.
                defectLogEntry.addDefectLogEntryListener(listener);
                if (init) {
                    DefectLogEntryAdapter.init(defectLogEntry, listener);
                }
            }
        }

        @Override
        public void defectLogDeleted(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> deletedDefectLog) {
            // Only detaches; no counterpart of DefectLogEntryAdapter.init runs for deleted
            // entries.
            for (IDefectLogEntry defectLogEntry : deletedDefectLog) {
                defectLogEntry.removeDefectLogEntryListener(listener);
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
}

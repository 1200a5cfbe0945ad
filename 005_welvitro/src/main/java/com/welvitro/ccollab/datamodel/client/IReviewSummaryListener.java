/*
 * Change callbacks for an IReviewSummary: a name change, and added and removed lists for
 * participants, defect log entries and SCM materials; ReviewSummaryAdapter gives no-op defaults
 * and replays the current state through them.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;

public interface IReviewSummaryListener {
    void nameChanged(IReviewSummary reviewSummary, String newValue);

    void participantsAdded(IReviewSummary reviewSummary, List<? extends IReviewParticipant> added);

    void participantsRemoved(IReviewSummary reviewSummary, List<? extends IReviewParticipant> removed);

    void defectLogAdded(IReviewSummary reviewSummary, List<? extends IDefectLogEntry> added);

    void defectLogDeleted(IReviewSummary reviewSummary, List<? extends IDefectLogEntry> deleted);

    void scmMaterialsAdded(IReviewSummary reviewSummary, List<? extends IScmMaterials> added);

    void scmMaterialsDeleted(IReviewSummary reviewSummary, List<? extends IScmMaterials> deleted);
}

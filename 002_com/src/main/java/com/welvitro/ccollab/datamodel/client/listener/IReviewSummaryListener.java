package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;

import java.util.ArrayList;

/**
 * Observes an <code>IReviewSummary</code> and is notified when certain aspects of the reviewSummary
 * changes.
 *
 */
public interface IReviewSummaryListener {
    /**
     * A participant has been added to this <code>IReviewSummary</code>.
     *
     * @param addedParticipants is the list of participants that were added.
     */
    public void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> addedParticipants);

    /**
     * A participant has been removed from this <code>IReviewSummary</code>.
     *
     * @param removedParticipants is the list of participants that were removed.
     */
    public void participantsRemoved(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> removedParticipants);

    /**
     * A defect entry has been added to the defect log.
     *
     * @param addedDefectLog is the list of defect log entries that were added.
     */
    public void defectLogAdded(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> addedDefectLog);

    /**
     * A defect entry has been deleted from the defect log.
     *
     * @param deletedDefectLog is the list of defect log entries that were deleted.
     */
    public void defectLogDeleted(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> deletedDefectLog);

    /**
     * The name of the review changed.
     *
     * @param name is the new name of the review.
     */
    public void nameChanged(IReviewSummary reviewSummary, String name);

    /**
     * Sent if this is a Subversion commit- type review and its todo-ness changes.
     *
     * @param isCommitTodo true if this is a Subversion commit-type review.
     */
    public void isCommitTodoChanged(IReviewSummary reviewSummary, boolean isCommitTodo);

    /**
     * SCM materials added.
     *
     * @param addedScmMaterials is the list of changelists that were added.
     */
    public void scmMaterialsAdded(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> addedScmMaterials);

    /**
     * SCM materials removed.
     *
     * @param deletedScmMaterials is the list of changelists that were removed.
     */
    public void scmMaterialsDeleted(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> deletedScmMaterials);
}

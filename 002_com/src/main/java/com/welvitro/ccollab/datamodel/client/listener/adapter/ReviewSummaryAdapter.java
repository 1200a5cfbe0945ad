package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.all.ReviewSummaryAllHelper;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Default implementation which does nothing.
 *
 */
public class ReviewSummaryAdapter implements IReviewSummaryListener {

    @Override
    public void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> addedParticipants) {
    }

    @Override
    public void participantsRemoved(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> removedParticipants) {
    }

    @Override
    public void defectLogAdded(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> addedDefectLog) {
    }

    @Override
    public void defectLogDeleted(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> deletedDefectLog) {
    }

    @Override
    public void nameChanged(IReviewSummary reviewSummary, String name) {
    }

    @Override
    public void isCommitTodoChanged(IReviewSummary reviewSummary, boolean isCommitTodo) {
    }

    @Override
    public void scmMaterialsAdded(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> addedScmMaterials) {
    }

    @Override
    public void scmMaterialsDeleted(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> removedScmMaterials) {
    }

    /**
     * Sends all initial notifications.
     */
    public static void init(IReviewSummary reviewSummary, IReviewSummaryListener listener) {
        // getParticipants yields a HashSet, so it is copied into an ArrayList with Guava's
        // Lists.newArrayList to match the callback's list type. The element order follows the
        // set's iteration order, which is not fixed.
        ArrayList<IReviewParticipant> participants = Lists.newArrayList(reviewSummary.getParticipants());
        if (!participants.isEmpty()) {
            listener.participantsAdded(reviewSummary, participants);
        }
        ArrayList<? extends IDefectLogEntry> defectLog = reviewSummary.getDefectLog();
        if (!defectLog.isEmpty()) {
            listener.defectLogAdded(reviewSummary, defectLog);
        }
        listener.nameChanged(reviewSummary, reviewSummary.getName());
        listener.isCommitTodoChanged(reviewSummary, reviewSummary.isCommitTodo());
        // Materials are reported last, after the scalar values.
        ArrayList<? extends IScmMaterials> materials = reviewSummary.getMaterials();
        if (!materials.isEmpty()) {
            listener.scmMaterialsAdded(reviewSummary, materials);
        }
    }

    /**
     * Sends all notifications to de-init the given object.
     */
    public static void deInit(IReviewSummary reviewSummary, IReviewSummaryListener listener) {
        // Here the set itself is checked for emptiness first and copied only when there is
        // something to report.
        HashSet<? extends IReviewParticipant> participants = reviewSummary.getParticipants();
        if (!participants.isEmpty()) {
            listener.participantsRemoved(reviewSummary, Lists.newArrayList(participants));
        }
        ArrayList<? extends IDefectLogEntry> defectLog = reviewSummary.getDefectLog();
        if (!defectLog.isEmpty()) {
            listener.defectLogDeleted(reviewSummary, defectLog);
        }
        ArrayList<? extends IScmMaterials> materials = reviewSummary.getMaterials();
        if (!materials.isEmpty()) {
            listener.scmMaterialsDeleted(reviewSummary, materials);
        }
    }

    public static ReviewSummaryAllHelper allHelper(IReviewSummary reviewSummary) {
        return new ReviewSummaryAllHelper(reviewSummary);
    }
}

/*
 * No-op IReviewSummaryListener, plus init, which replays a summary's current contents into a
 * listener as if they had just been added: participants, defect log entries, name and SCM
 * materials, in that order.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class ReviewSummaryAdapter implements IReviewSummaryListener {
    @Override
    public void participantsAdded(IReviewSummary reviewSummary, List<? extends IReviewParticipant> added) {
    }

    @Override
    public void participantsRemoved(IReviewSummary reviewSummary, List<? extends IReviewParticipant> removed) {
    }

    @Override
    public void defectLogAdded(IReviewSummary reviewSummary, List<? extends IDefectLogEntry> added) {
    }

    @Override
    public void defectLogDeleted(IReviewSummary reviewSummary, List<? extends IDefectLogEntry> deleted) {
    }

    @Override
    public void nameChanged(IReviewSummary reviewSummary, String newValue) {
    }

    @Override
    public void scmMaterialsAdded(IReviewSummary reviewSummary, List<? extends IScmMaterials> added) {
    }

    @Override
    public void scmMaterialsDeleted(IReviewSummary reviewSummary, List<? extends IScmMaterials> removed) {
    }

    public static void init(IReviewSummary reviewSummary, IReviewSummaryListener listener) {
        // getParticipants returns a Set, so Guava's Lists.newArrayList copies it into an ArrayList
        // to fit the List parameter; the list order follows the set's iteration order.
        ArrayList<IReviewParticipant> participants = Lists.newArrayList(reviewSummary.getParticipants());
        if (!participants.isEmpty()) {
            listener.participantsAdded(reviewSummary, participants);
        }

        List<? extends IDefectLogEntry> defectLog = reviewSummary.getDefectLog();
        // Empty collections produce no call, so participantsAdded, defectLogAdded and
        // scmMaterialsAdded only ever receive non-empty lists from init.
        if (!defectLog.isEmpty()) {
            listener.defectLogAdded(reviewSummary, defectLog);
        }

        // Unlike the collections, the name is always reported, even when it is null.
        listener.nameChanged(reviewSummary, reviewSummary.getName());

        List<? extends IScmMaterials> materials = reviewSummary.getMaterials();
        if (!materials.isEmpty()) {
            listener.scmMaterialsAdded(reviewSummary, materials);
        }
    }
}

/*
 * Root of one review's summary model, reaching general info, participants (a set), defect log, SCM
 * materials and moving-on state; IReviewSummaryListener reports name changes and additions to or
 * removals from these collections.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;
import java.util.Set;

/**
 * Review Summary
 */
public interface IReviewSummary extends IConversationProvider, IClientEventProvider {

    IReviewGeneralInfo getGeneralInfo();

    Set<? extends IReviewParticipant> getParticipants();

    List<? extends IDefectLogEntry> getDefectLog();

    List<? extends IScmMaterials> getMaterials();

    IReviewMovingOn getMovingOn();

    void addReviewSummaryListener(IReviewSummaryListener listener);

    void removeReviewSummaryListener(IReviewSummaryListener listener);
}

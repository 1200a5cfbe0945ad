/*
 * Moving-on state of a review summary: explanation, phase, author-role flag, signature needs and
 * status, approve text, and wait and finish permission texts that differ per activity type.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * Review Summary / Moving On
 */
public interface IReviewMovingOn {
    IReviewSummary getReviewSummary();

    String getExplanation();

    Phase getPhase();

    /**
     * Takes an ActivityType, so each activity has its own text; ReviewMovingOnAdapter.init queries
     * every enum constant.
     */
    String getWhyNotAllowedToWait(ActivityType activityType);

    String getWhyNotAllowedToFinish(ActivityType activityType);

    boolean isAuthorRole();

    String getAuthorRoleName();

    String getWhyNotAllowedToAnnotate();

    boolean isNeedsSignatures();

    SignatureStatus getSignatureStatus();

    String getApproveText();


    void addMovingOnListener(IReviewMovingOnListener listener);

    void removeMovingOnListener(IReviewMovingOnListener listener);
}

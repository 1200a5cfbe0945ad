/*
 * No-op IReviewMovingOnListener, plus init, which pushes an IReviewMovingOn's current state into a
 * listener: the per-activity finish and wait texts first, then explanation, author-role flag and
 * phase.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.Phase;

public class ReviewMovingOnAdapter implements IReviewMovingOnListener {
    @Override
    public void explanationChanged(IReviewMovingOn movingOn, String newExplanation) {
    }

    @Override
    public void phaseChanged(IReviewMovingOn movingOn, Phase newPhase) {
    }

    @Override
    public void whyNotAllowedToWaitChanged(IReviewMovingOn movingOn, ActivityType activityType, String newValue) {
    }

    @Override
    public void whyNotAllowedToFinishChanged(IReviewMovingOn movingOn, ActivityType activityType, String newValue) {
    }

    @Override
    public void isAuthorRoleChanged(IReviewMovingOn movingOn, boolean newValue) {
    }

    public static void init(IReviewMovingOn movingOn, IReviewMovingOnListener listener) {
        // One pair of calls per ActivityType constant, finish before wait; with n constants init
        // makes 2n+3 calls in total, for example 7 when n is 2.
        for (ActivityType activityType : ActivityType.values()) {
            listener.whyNotAllowedToFinishChanged(movingOn, activityType, movingOn.getWhyNotAllowedToFinish(activityType));
            listener.whyNotAllowedToWaitChanged(movingOn, activityType, movingOn.getWhyNotAllowedToWait(activityType));
        }
        listener.explanationChanged(movingOn, movingOn.getExplanation());
        listener.isAuthorRoleChanged(movingOn, movingOn.isAuthorRole());
        // Phase is reported last, after every other value has been delivered.
        listener.phaseChanged(movingOn, movingOn.getPhase());
    }
}

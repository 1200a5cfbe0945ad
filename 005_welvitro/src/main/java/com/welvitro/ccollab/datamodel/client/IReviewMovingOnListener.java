/*
 * Change callbacks for an IReviewMovingOn; the two activity-specific callbacks carry the
 * ActivityType alongside the new value, so one listener can keep a separate text per activity.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.Phase;

public interface IReviewMovingOnListener {
    void explanationChanged(IReviewMovingOn movingOn, String newExplanation);

    void phaseChanged(IReviewMovingOn movingOn, Phase newPhase);

    void whyNotAllowedToWaitChanged(IReviewMovingOn movingOn, ActivityType activityType, String newValue);

    void whyNotAllowedToFinishChanged(IReviewMovingOn movingOn, ActivityType activityType, String newValue);

    void isAuthorRoleChanged(IReviewMovingOn movingOn, boolean newValue);
}

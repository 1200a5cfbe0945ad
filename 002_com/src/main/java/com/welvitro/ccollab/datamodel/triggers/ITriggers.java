/*
 * Callbacks raised for review, file, notification, defect, role and user events;
 * CommandLineTrigger and LoggingTrigger in this package implement every method.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;

public interface ITriggers {
    void reviewCreated(Review review);
    /**
     * Both phase methods receive the old and new phase; the actor may be null, which
     * LoggingTrigger reports as a system action.
     */
    void reviewPhaseChanging(Review review, Phase oldPhase, Phase newPhase, User actor);
    void reviewPhaseChanged(Review review, Phase oldPhase, Phase newPhase, User actor);
    void reviewDeleted(Review review);
    void addedFiles(Review review, Changelist changelist);
    void notificationSent(Notification notif);
    void defectActivity(User actor, Defect defect);
    void roleChanged(Review review, User user, Role role);
    void userCreated(User user);
}

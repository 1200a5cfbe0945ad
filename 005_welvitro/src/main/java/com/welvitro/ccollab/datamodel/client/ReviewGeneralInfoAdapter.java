/*
 * No-op IReviewGeneralInfoListener, so a subclass overrides only the callbacks it needs, plus
 * init, which replays the current general info to any listener by calling each of its six
 * callbacks once with the matching getter's value.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.Date;

public class ReviewGeneralInfoAdapter implements IReviewGeneralInfoListener {
    @Override
    public void titleChanged(IReviewGeneralInfo generalInfo, String newTitle) {
    }

    @Override
    public void completionDateChanged(IReviewGeneralInfo generalInfo, Date newCompletionDate) {
    }

    @Override
    public void whyNotAllowedToCancelChanged(IReviewGeneralInfo generalInfo, String newValue) {
    }

    @Override
    public void whyNotAllowedToModifyChanged(IReviewGeneralInfo generalInfo, String newValue) {
    }

    @Override
    public void whyNotAllowedToModifyParticipantsChanged(IReviewGeneralInfo generalInfo, String newValue) {
    }

    @Override
    public void whyNotAllowedToReopenChanged(IReviewGeneralInfo generalInfo, String newValue) {
    }

    /**
     * Calls run in the listener's declaration order, and each getter is read just before its own
     * callback; a null from a getter is passed through unchanged, so listeners must accept null.
     * Nothing is registered here.
     */
    public static void init(IReviewGeneralInfo generalInfo, IReviewGeneralInfoListener listener) {
        listener.titleChanged(generalInfo, generalInfo.getTitle());
        listener.completionDateChanged(generalInfo, generalInfo.getCompletionDate());
        listener.whyNotAllowedToCancelChanged(generalInfo, generalInfo.getWhyNotAllowedToCancel());
        listener.whyNotAllowedToModifyChanged(generalInfo, generalInfo.getWhyNotAllowedToModify());
        listener.whyNotAllowedToModifyParticipantsChanged(generalInfo, generalInfo.getWhyNotAllowedToModifyParticipants());
        listener.whyNotAllowedToReopenChanged(generalInfo, generalInfo.getWhyNotAllowedToReopen());
    }
}

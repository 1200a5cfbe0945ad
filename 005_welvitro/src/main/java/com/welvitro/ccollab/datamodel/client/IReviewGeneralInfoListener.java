/*
 * Change callbacks for an IReviewGeneralInfo covering title, completion date and four permission
 * texts; ReviewGeneralInfoAdapter implements them as no-ops, and its init replays the current
 * values through them.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.Date;

public interface IReviewGeneralInfoListener {
    void titleChanged(IReviewGeneralInfo generalInfo, String newTitle);

    void completionDateChanged(IReviewGeneralInfo generalInfo, Date newCompletionDate);

    void whyNotAllowedToCancelChanged(IReviewGeneralInfo generalInfo, String newValue);

    void whyNotAllowedToModifyChanged(IReviewGeneralInfo generalInfo, String newValue);

    void whyNotAllowedToModifyParticipantsChanged(IReviewGeneralInfo generalInfo, String newValue);

    void whyNotAllowedToReopenChanged(IReviewGeneralInfo generalInfo, String newValue);
}

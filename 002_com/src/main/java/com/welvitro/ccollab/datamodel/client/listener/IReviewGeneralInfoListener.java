package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;

import java.util.Date;

/**
 * Observes an <code>IReviewGeneralInfo</code> and is notified when certain aspects of the general info changes.
 *
 */
public interface IReviewGeneralInfoListener {

    /**
     * This review's title changed.
     *
     * @param title is the new title.
     */
    public void titleChanged(IReviewGeneralInfo generalInfo, String title);

    /**
     * This review's completion date changed.
     *
     * @param completionDate is the new completion date.
     */
    public void completionDateChanged(IReviewGeneralInfo generalInfo, Date completionDate);

    /**
     * This review's rejection reason changed.
     *
     * @param rejectReason is the new rejection reason.
     */
    public void rejectReasonTextChanged(IReviewGeneralInfo generalInfo, String rejectReason);

    /**
     * This review's deadline changed.
     *
     * @param deadline is the new deadline.
     */
    public void deadlineChanged(IReviewGeneralInfo generalInfo, Date deadline);

    /**
     * This review's deadline text changed.
     *
     * @param deadlineText is the new deadline text.
     */
    public void deadlineTextChanged(IReviewGeneralInfo generalInfo, String deadlineText);

    /**
     * This review's access changed.
     *
     * @param reviewAccess is the new review access.
     */
    public void reviewAccessChanged(IReviewGeneralInfo generalInfo, ReviewAccess reviewAccess);

    /**
     * This review's restrict upload setting changed.
     *
     * @param uploadRestricted is the new restrict upload setting.
     */
    public void restrictUploadChanged(IReviewGeneralInfo generalInfo, boolean uploadRestricted);

    /**
     * Sent when the reason why the review can not be canceled changes.
     *
     * @param whyNotAllowedToCancel The string reason why the review cannot be canceled
     */
    public void whyNotAllowedToCancelChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToCancel);

    /**
     * Sent when the reason why the review can not be un-canceled changes.
     *
     * @param whyNotAllowedToUnCancel The string reason why the review cannot be un-canceled
     */
    public void whyNotAllowedToUnCancelChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToUnCancel);

    /**
     * Sent when the reason why the review can not be modified changes.
     *
     * @param whyNotAllowedToModify The string reason why the review cannot be modified
     */
    public void whyNotAllowedToModifyChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify);

    /**
     * Sent when the reason why participants can not be added/removed changes.
     *
     * @param whyNotAllowedToModifyParticipants The string reason why you cannot add/remove participants of the review
     */
    public void whyNotAllowedToModifyParticipantsChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModifyParticipants);
    
    
    /**
     * Sent when the reason why a review pool participant can not be added changes.
     *
     * @param whyNotAllowedToAddReviewPoolParticipant The string reason why team reviewers cannot be added to the review.
     */
    public void whyNotAllowedToAddReviewPoolParticipantChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToAddReviewPoolParticipant);

    /**
     * Sent when the reason why the review can not be reopened changes.
     *
     * @param whyNotAllowedToReopen The string reason explaining why the review cannot be re-opened
     */
    public void whyNotAllowedToReopenChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToReopen);

    /**
     * Sent when the reason why the review can not be rejected changes.
     *
     * @param whyNotAllowedToReject The string reason why the review cannot be rejected
     */
    public void whyNotAllowedToRejectChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToReject);

    /**
     * Sent when the reason why the review can not be archived changes.
     *
     * @param whyNotAllowedToArchive The string reason why the review cannot be archived
     */
    public void whyNotAllowedToArchiveChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToArchive);

    /**
     * Sent when access to the detailed report page changes.
     *
     * @param isAllowedToAccessDetailedReportPage true if the detailed report page may be accessed
     */
    public void isAllowedToAccessDetailedReportPage(IReviewGeneralInfo generalInfo, boolean isAllowedToAccessDetailedReportPage);

}

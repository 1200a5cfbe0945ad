/*
 * Provides an empty listener for a review's general info to subclass, and a static init that
 * replays every property the interface reports as one change event apiece. These run from title
 * and dates, through access and upload settings, to each why-not-allowed reason and the detailed
 * report access flag. A listener attached to an existing review can thus build its initial state
 * purely from its change callbacks.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;

import java.util.Date;

/**
 * Default implementation which does nothing.
 *
 */
public class ReviewGeneralInfoAdapter implements IReviewGeneralInfoListener {

    @Override
    public void titleChanged(IReviewGeneralInfo generalInfo, String title) {
    }

    @Override
    public void completionDateChanged(IReviewGeneralInfo generalInfo, Date completionDate) {
    }

    @Override
    public void rejectReasonTextChanged(IReviewGeneralInfo generalInfo, String rejectReason) {
    }

    @Override
    public void deadlineChanged(IReviewGeneralInfo generalInfo, Date deadline) {
    }

    @Override
    public void deadlineTextChanged(IReviewGeneralInfo generalInfo, String deadlineText) {
    }

    @Override
    public void reviewAccessChanged(IReviewGeneralInfo generalInfo, ReviewAccess reviewAccess) {
    }

    @Override
    public void restrictUploadChanged(IReviewGeneralInfo generalInfo, boolean uploadRestricted) {
    }

    @Override
    public void whyNotAllowedToCancelChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToCancel) {
    }

    @Override
    public void whyNotAllowedToUnCancelChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToUnCancel) {
    }

    @Override
    public void whyNotAllowedToModifyChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify) {
    }

    /**
     * Empty bodies like this let subclasses override just the events they care about.
     */
    @Override
    public void whyNotAllowedToModifyParticipantsChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModifyParticipants) {

    }

    @Override
    public void whyNotAllowedToAddReviewPoolParticipantChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToAddReviewPoolParticipant) {

    }

    @Override
    public void whyNotAllowedToReopenChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToReopen) {
    }

    @Override
    public void whyNotAllowedToRejectChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToReject) {
    }

    @Override
    public void whyNotAllowedToArchiveChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToArchive) {
    }

    @Override
    public void isAllowedToAccessDetailedReportPage(IReviewGeneralInfo generalInfo, boolean isAllowedToAccessDetailedReportPage) {

    }

    /**
     * Sends all initial notifications.
     */
    public static void init(IReviewGeneralInfo generalInfo, IReviewGeneralInfoListener listener) {
        // Each value comes straight from its getter at call time and is passed on unchanged, null
        // included.
        listener.titleChanged(generalInfo, generalInfo.getTitle());
        listener.completionDateChanged(generalInfo, generalInfo.getCompletionDate());
        listener.rejectReasonTextChanged(generalInfo, generalInfo.getRejectReason());
        // The deadline is sent both as a Date here and as separate text on the next line, through
        // two distinct callbacks.
        listener.deadlineChanged(generalInfo, generalInfo.getDeadline());
        listener.deadlineTextChanged(generalInfo, generalInfo.getDeadlineText());
        listener.reviewAccessChanged(generalInfo, generalInfo.getReviewAccess());
        // Booleans are sent as they are, so a listener gets an explicit false rather than no
        // event.
        listener.restrictUploadChanged(generalInfo, generalInfo.isUploadRestricted());
        // The why-not-allowed reasons follow as a block of eight calls, one per action, each sent
        // even if the reason is null.
        listener.whyNotAllowedToCancelChanged(generalInfo, generalInfo.getWhyNotAllowedToCancel());
        listener.whyNotAllowedToUnCancelChanged(generalInfo, generalInfo.getWhyNotAllowedToUnCancel());
        listener.whyNotAllowedToModifyChanged(generalInfo, generalInfo.getWhyNotAllowedToModify());
        listener.whyNotAllowedToModifyParticipantsChanged(generalInfo, generalInfo.getWhyNotAllowedToModifyParticipants());
        listener.whyNotAllowedToAddReviewPoolParticipantChanged(generalInfo, generalInfo.getWhyNotAllowedToAddReviewPoolParticipant());
        listener.whyNotAllowedToReopenChanged(generalInfo, generalInfo.getWhyNotAllowedToReopen());
        listener.whyNotAllowedToRejectChanged(generalInfo, generalInfo.getWhyNotAllowedToReject());
        listener.whyNotAllowedToArchiveChanged(generalInfo, generalInfo.getWhyNotAllowedToArchive());
        // Its name lacks the Changed suffix, yet it is the event for the report-access flag and
        // the last one init sends.
        listener.isAllowedToAccessDetailedReportPage(generalInfo, generalInfo.getIsAllowedToAccessDetailedReportPage());
    }
}

/*
 * Title, dates, template, group, deadline and access of one review, together with its custom field
 * values, an upload restriction flag and a set of getWhyNotAllowedTo texts, one for each action on
 * the review.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;

import java.util.Date;

/**
 * General Info of Review Summary
 */
public interface IReviewGeneralInfo extends ICustomFieldTarget {
    IReviewSummary getReviewSummary();

    String getTitle();

    Date getCreationDate();

    Date getCompletionDate();


    IReviewTemplate getTemplate();

    IGroup getGroup();

    Date getDeadline();

    ReviewAccess getReviewAccess();


    String getWhyNotAllowedToCancel();

    String getWhyNotAllowedToModify();

    String getWhyNotAllowedToModifyParticipants();

    String getWhyNotAllowedToReopen();

    String getDeadlineText();

    boolean getIsAllowedToAccessDetailedReportPage();

    String getRejectReason();

    String getWhyNotAllowedToAddReviewPoolParticipant();

    String getWhyNotAllowedToArchive();

    String getWhyNotAllowedToReject();

    String getWhyNotAllowedToUnCancel();

    boolean isUploadRestricted();

    /**
     * ReviewGeneralInfoAdapter.init reads six of these getters to hand a listener the current
     * state in a single pass.
     */
    void addReviewGeneralInfoListener(IReviewGeneralInfoListener listener);

    void removeReviewGeneralInfoListener(IReviewGeneralInfoListener listener);
}

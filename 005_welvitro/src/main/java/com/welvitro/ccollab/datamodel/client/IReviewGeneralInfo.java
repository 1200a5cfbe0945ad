package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.ReviewAccess;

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


    /**
     * Each whyNotAllowedTo getter has a matching IReviewGeneralInfoListener callback, and
     * ReviewGeneralInfoAdapter.init replays all four.
     */
    String getWhyNotAllowedToCancel();

    String getWhyNotAllowedToModify();

    String getWhyNotAllowedToModifyParticipants();

    String getWhyNotAllowedToReopen();


    boolean isConsolidated();

    void addReviewGeneralInfoListener(IReviewGeneralInfoListener listener);

    void removeReviewGeneralInfoListener(IReviewGeneralInfoListener listener);
}

/*
 * Carries the header data of a review: title, creation and completion dates, reject reason,
 * ReviewTemplate, group, access setting and custom field values. Most remaining members are
 * whyNotAllowedTo strings, one per action such as modifying the review, checklist or participants,
 * adding a pool participant, cancelling, rejecting, reopening or archiving.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.group.response.GroupDescription;
import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldSettingsTarget;

import java.util.List;

public interface ReviewGeneralInfo {

    public String getTitle();

    public void setTitle(String title);

    /**
     * These dates are Strings, unlike the java.util.Date fields of ReviewInfo, so any parsing or
     * formatting is left to whoever reads or fills them.
     */
    public String getCreationDate();

    public void setCreationDate(String creationDate);

    public String getCompletionDate();

    public void setCompletionDate(String completionDate);

    public String getRejectReason();

    public void setRejectReason(String rejectReason);

    public ReviewTemplate getReviewTemplate();

    public void setReviewTemplate(ReviewTemplate reviewTemplate);

    public GroupDescription getGroup();

    public void setGroup(GroupDescription group);

    public String getReviewAccess();

    public void setReviewAccess(String reviewAccess);

    /**
     * Each whyNotAllowedTo value is a reason held as text. The interface itself does not define
     * which value means the action is permitted.
     */
    public String getWhyNotAllowedToModify();

    public void setWhyNotAllowedToModify(String whyNotAllowedToModify);

    public String getWhyNotAllowedToModifyReview();

    public void setWhyNotAllowedToModifyReview(String whyNotAllowedToModifyReview);

    public String getWhyNotAllowedToModifyChecklist();

    public void setWhyNotAllowedToModifyChecklist(String whyNotAllowedToModifyChecklist);

    public String getWhyNotAllowedToModifyChecklistItem();

    public void setWhyNotAllowedToModifyChecklistItem(String whyNotAllowedToModifyChecklistItem);

    public String getWhyNotAllowedToModifyParticipants();

    public void setWhyNotAllowedToModifyParticipants(String whyNotAllowedToModifyParticipants);

    public String getWhyNotAllowedToAddReviewPoolParticipant();

    public void setWhyNotAllowedToAddReviewPoolParticipant(String whyNotAllowedToAddReviewPoolParticipant);

    public String getWhyNotAllowedToCancel();

    public void setWhyNotAllowedToCancel(String whyNotAllowedToCancel);

    public String getWhyNotAllowedToReject();

    public void setWhyNotAllowedToReject(String whyNotAllowedToReject);

    public String getWhyNotAllowedToReopen();

    public void setWhyNotAllowedToReopen(String whyNotAllowedToReopen);

    public String getWhyNotAllowedToArchive();

    public void setWhyNotAllowedToArchive(String whyNotAllowedToArchive);

    /**
     * Uses the Boolean wrapper, so this flag has three states: true, false, and null when unset.
     */
    public Boolean getIsAllowedArchiveReviewInAnyPhase();

    public void setIsAllowedArchiveReviewInAnyPhase(Boolean isAllowedArchiveReviewInAnyPhase);

    /**
     * Named in the singular but holds a list of CustomFieldSettingsTarget entries.
     */
    public List<CustomFieldSettingsTarget> getCustomFieldValue();

    public void setCustomFieldValue(List<CustomFieldSettingsTarget> customFieldValue);

}

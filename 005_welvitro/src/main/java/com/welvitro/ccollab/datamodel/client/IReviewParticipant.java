/*
 * One user's place in a review summary: role, assignment state, signature status, pool group,
 * contact details and permission texts, plus custom field values and a writable ticket link.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;
import com.welvitro.ccollab.datamodel.client.AssignmentState;

/**
 * Participant of Review Summary
 */
public interface IReviewParticipant extends ICustomFieldTarget {
    IReviewSummary getReviewSummary();

    IContributor getUser();

    IRole getRole();

    AssignmentState getState();

    String getWhyNotAllowedToPoke();

    String getWhyNotAllowedToCreateJiraTicket();

    String getWhyNotAllowedToRemove();

    String getWhyNotAllowedToTake();

    String getWhyNotAllowedToChangeRole();

    String getWhyNotAllowedToAccess();

    SignatureStatus getSignatureStatus();

    IGroup getPoolGroup();

    String getEmail();

    String getPhoneNumber();

    String getDisplayName();

    String getJiraTicketLink();

    /**
     * The only setter declared here; every other member is a getter or a listener registration.
     */
    void setJiraTicketLink(String jiraTicketLink);

    void addParticipantListener(IReviewParticipantListener listener);

    void removeParticipantListener(IReviewParticipantListener listener);
}

/*
 * Describes one participant of a review: a Contributor user, a pool GroupDescription, a
 * RoleSettings role, assignment state, display name, signature status and custom field values.
 * Five whyNotAllowedTo strings each give a reason per action on this participant: access, change
 * role, poke, remove and take.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.group.response.GroupDescription;
import com.welvitro.collaborator.json.interfaces.review.Contributor;
import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldSettingsTarget;
import com.welvitro.collaborator.json.interfaces.systemadmin.RoleSettings;

import java.util.List;

public interface ReviewParticipant {


    public Contributor getUser();

    public void setUser(Contributor user);

    public GroupDescription getPoolGroup();

    public void setPoolGroup(GroupDescription poolGroup);

    /**
     * The role here is RoleSettings from the systemadmin package, not the Role enum that
     * Assignment uses.
     */
    public RoleSettings getRole();

    public void setRole(RoleSettings role);

    /**
     * The assignment state is a free String, as is the state in ParticipantState.
     */
    public String getAssignmentState();

    public void setAssignmentState(String assignmentState);

    public String getDisplayName();

    public void setDisplayName(String displayName);

    public String getSignatureStatus();

    public void setSignatureStatus(String signatureStatus);

    /**
     * Singular name but a list of CustomFieldSettingsTarget values, the same shape as in
     * ReviewGeneralInfo.
     */
    public List<CustomFieldSettingsTarget> getCustomFieldValue();

    public void setCustomFieldValue(List<CustomFieldSettingsTarget> customFieldValue);

    public String getWhyNotAllowedToAccess();

    public void setWhyNotAllowedToAccess(String whyNotAllowedToAccess);

    public String getWhyNotAllowedToChangeRole();

    public void setWhyNotAllowedToChangeRole(String whyNotAllowedToChangeRole);

    public String getWhyNotAllowedToPoke();

    public void setWhyNotAllowedToPoke(String whyNotAllowedToPoke);

    public String getWhyNotAllowedToRemove();

    public void setWhyNotAllowedToRemove(String whyNotAllowedToRemove);

    public String getWhyNotAllowedToTake();

    public void setWhyNotAllowedToTake(String whyNotAllowedToTake);

}

/*
 * Describes a review template: id, name, description, role settings, custom field settings split
 * into review, participant and defect lists, automatic links, and several Boolean switches.
 * ReviewGeneralInfo refers to one template, and ReviewTemplateResponse lists them.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.AutomaticLink;
import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldSettings;
import com.welvitro.collaborator.json.interfaces.systemadmin.RoleSettings;

import java.util.List;

public interface ReviewTemplate {

    public Integer getId();

    public void setId(Integer id);

    public String getName();

    public void setName(String name);

    public String getDescription();

    public void setDescription(String description);

    public List<RoleSettings> getRoles();

    public void setRoles(List<RoleSettings> roles);

    public List<CustomFieldSettings> getReviewCustomFields();

    public void setReviewCustomFields(List<CustomFieldSettings> reviewCustomFields);

    public List<CustomFieldSettings> getParticipantCustomFields();

    public void setParticipantCustomFields(List<CustomFieldSettings> participantCustomFields);

    public List<CustomFieldSettings> getDefectCustomFields();

    public void setDefectCustomFields(List<CustomFieldSettings> defectCustomFields);

    public List<AutomaticLink> getAutomaticLinks();

    public void setAutomaticLinks(List<AutomaticLink> automaticLinks);

    /**
     * Every flag here is a Boolean wrapper, so each may be null as well as true or false.
     */
    public Boolean getActive();

    public void setActive(Boolean active);

    public Boolean getUsedByDefault();

    public void setUsedByDefault(Boolean usedByDefault);

    public Boolean getRemoteSystemLinksEnabled();

    public void setRemoteSystemLinksEnabled(Boolean remoteSystemLinksEnabled);

    /**
     * For these two flags the getter name ends in Enabled but the setter name does not, so callers
     * must use both names exactly as written.
     */
    public Boolean isCommentsDuringReworkEnabled();

    public void setCommentsDuringRework(Boolean commentsDuringRework);

    public Boolean isCommentsAfterDeadlineEnabled();

    public void setCommentsAfterDeadline(Boolean commentsAfterDeadline);

}

/*
 * Describes the admin data shared by templates as get/set pairs: a name and a description, one
 * AdminRole, checklists, three separate custom field lists for reviews, participants and defects,
 * automatic links, remote system links with their own on/off flag, and switches for comments
 * during rework and after the deadline. Every flag is a boxed Boolean, so each may be null, and
 * every list element type comes from a response package.
 */
package com.welvitro.collaborator.json.interfaces.template;

import com.welvitro.collaborator.json.interfaces.automaticlink.response.AdminAutomaticLink;
import com.welvitro.collaborator.json.interfaces.customfield.response.AdminCustomField;
import com.welvitro.collaborator.json.interfaces.role.response.AdminRole;
import com.welvitro.collaborator.json.interfaces.template.response.AdminRemoteSystemLink;
import com.welvitro.collaborator.json.interfaces.template.response.AdminTemplateChecklist;

import java.util.List;

public interface AdminTemplateBase {

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    AdminRole getRole();

    void setRole(AdminRole role);

    /**
     * Unlike the other three flags, this one is named with a get prefix rather than an is prefix.
     */
    Boolean getUseReviewRejectReason();

    void setUseReviewRejectReason(Boolean useReviewRejectReason);

    List<AdminTemplateChecklist> getAdminChecklists();

    void setAdminChecklists(List<AdminTemplateChecklist> checklists);

    List<AdminCustomField> getReviewCustomFields();

    void setReviewCustomFields(List<AdminCustomField> reviewCustomFields);

    List<AdminCustomField> getParticipantCustomFields();

    void setParticipantCustomFields(List<AdminCustomField> participantCustomFields);

    List<AdminCustomField> getDefectCustomFields();

    void setDefectCustomFields(List<AdminCustomField> defectCustomFields);

    List<AdminAutomaticLink> getAutomaticLinks();

    void setAutomaticLinks(List<AdminAutomaticLink> automaticLinks);

    /**
     * The flag and the link list are separate members, so the list can still be set while the flag
     * is false.
     */
    Boolean isRemoteSystemLinksEnabled();

    void setRemoteSystemLinksEnabled(Boolean enabledSystemLinks);

    List<AdminRemoteSystemLink> getRemoteSystemLinks();

    void setRemoteSystemLinks(List<AdminRemoteSystemLink> remoteSystemLinks);

    Boolean isCommentsDuringReworkEnabled();

    void setCommentsDuringReworkEnabled(Boolean enable);

    Boolean isCommentsAfterDeadlineEnabled();

    void setCommentsAfterDeadlineEnabled(Boolean enable);

}

/*
 * Describes one file in a review as a ConversationProvider. It carries the file's conversations,
 * three version lists, automatic links, defect custom field settings, the Scm it belongs to and a
 * change type. Two Integer ids name the default version and the default previous version among
 * those lists.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.AutomaticLink;
import com.welvitro.collaborator.json.interfaces.review.Scm;
import com.welvitro.collaborator.json.interfaces.review.conversation.Conversation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.ConversationProvider;
import com.welvitro.collaborator.json.interfaces.review.materials.ReviewVersion;
import com.welvitro.collaborator.json.interfaces.review.materials.Version;
import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldSettings;

import java.util.List;

public interface ReviewFile extends ConversationProvider {

    public List<Conversation> getConversations();

    public void setConversations(List<Conversation> conversations);

    /**
     * Despite the name, this list holds ReviewVersion objects, not bare ids.
     */
    public List<ReviewVersion> getReviewPathVersionIds();

    public void setReviewPathVersionIds(List<ReviewVersion> reviewPathVersionIds);

    public List<Version> getVersions();

    public void setVersions(List<Version> versions);

    public List<Version> getUpstreamVersions();

    public void setUpstreamVersions(List<Version> upstreamVersions);

    public List<AutomaticLink> getAutomaticLinks();

    public void setAutomaticLinks(List<AutomaticLink> automaticLinks);

    /**
     * Integer rather than int, so null is a possible value when no default previous version is
     * set.
     */
    public Integer getDefaultPrevVersionId();

    public void setDefaultPrevVersionId(Integer defaultPrevVersionId);

    public List<CustomFieldSettings> getDefectCustomFields();

    public void setDefectCustomFields(List<CustomFieldSettings> defectCustomFields);

    public Scm getScm();

    public void setScm(Scm scm);

    /**
     * Change type is a plain String, so whatever values are set pass through without any check
     * here.
     */
    public String getChangeType();

    public void setChangeType(String changeType);

    public Integer getDefaultVersionId();

    public void setDefaultVersionId(Integer defaultVersionId);

}

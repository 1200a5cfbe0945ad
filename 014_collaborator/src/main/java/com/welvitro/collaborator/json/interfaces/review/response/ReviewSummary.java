/*
 * Gathers the full summary of one review as a ConversationProvider: general info, participants,
 * defect log entries, SCM materials, moving-on state, checklists and remote system items.
 * ReviewMovingOn in turn holds a ReviewSummary, so instances of the two types can refer to each
 * other.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.ReviewChecklist;
import com.welvitro.collaborator.json.interfaces.review.TemplateChecklist;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.ConversationProvider;

import java.util.List;

public interface ReviewSummary extends ConversationProvider{

    public ReviewGeneralInfo getGeneralInfo();

    public void setGeneralInfo(ReviewGeneralInfo generalInfo);

    public List<ReviewParticipant> getReviewParticipants();

    public void setReviewParticipants(List<ReviewParticipant> reviewParticipants);

    public List<DefectLogEntry> getDefectLogEntrys();

    public void setDefectLogEntrys(List<DefectLogEntry> defectLogEntrys);

    public List<ScmMaterials> getScmMaterials();

    public void setScmMaterials(List<ScmMaterials> scmMaterials);

    public ReviewMovingOn getReviewMovingOn();

    public void setReviewMovingOn(ReviewMovingOn reviewMovingOn);

    /**
     * isCommitTodo returns a Boolean wrapper, so a caller that unboxes it must handle null.
     */
    public Boolean isCommitTodo();

    public void setCommitTodo(Boolean commitTodo);

    /**
     * Checklists come in two types, ReviewChecklist and TemplateChecklist, held in separate lists.
     */
    public List<ReviewChecklist> getReviewChecklists();

    public void setReviewChecklists(List<ReviewChecklist> reviewChecklists);

    public List<TemplateChecklist> getTemplateChecklists();

    public void setTemplateChecklists(List<TemplateChecklist> templateChecklists);

    public List<ReviewRemoteSystemItem> getRemoteSystemItems();

    public void setRemoteSystemItems(List<ReviewRemoteSystemItem> remoteSystemItems);

    /**
     * Boolean wrapper despite the get prefix, so null is possible when unset.
     */
    public Boolean getOpenDefects();

    public void setOpenDefects(Boolean openDefects);

}

/*
 * A ConversationProvider that also lists the review's materials as ScmMaterials entries, each of
 * which is itself an Scm.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.ConversationProvider;

import java.util.List;

public interface ReviewMaterials extends ConversationProvider {

    public List<ScmMaterials> getScmMaterials();

    public void setScmMaterials(List<ScmMaterials> scmMaterials);

}

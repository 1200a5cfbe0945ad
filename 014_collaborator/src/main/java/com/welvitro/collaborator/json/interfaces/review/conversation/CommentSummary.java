/*
 * Extends CommentInfo with a creator id, a Contributor, a publish state, a read flag and a string
 * giving why redaction is not allowed. The creator data therefore sits beside the inherited
 * creator map.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

import com.welvitro.collaborator.json.interfaces.review.Contributor;

public interface CommentSummary extends CommentInfo {
    Integer getCreatorId();

    void setCreatorId(Integer creatorId);

    Contributor getCreator();

    void setCreator(Contributor creator);

    String getPublishState();

    void setPublishState(String publishState);

    Boolean getMarkedRead();

    void setMarkedRead(Boolean markedRead);

    String getWhyNotAllowedToRedact();

    void setWhyNotAllowedToRedact(String whyNotAllowedToRedact);
}

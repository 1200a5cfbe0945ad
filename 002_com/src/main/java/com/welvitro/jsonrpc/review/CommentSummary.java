/*
 * Extends CommentInfo with a creator id and Contributor, a publish state, a read flag and a string
 * giving why redaction is denied; Conversation holds these in its comment list. Creator data
 * therefore appears twice, as the inherited map and as these typed fields.
 */
package com.welvitro.jsonrpc.review;

import com.welvitro.jsonrpc.user.Contributor;

public interface CommentSummary extends CommentInfo {
    public Integer getCreatorId();
    public void setCreatorId(Integer creatorId);

    public Contributor getCreator();
    public void setCreator(Contributor creator);

    public String getPublishState();
    public void setPublishState(String publishState);

    public Boolean getMarkedRead();
    public void setMarkedRead(Boolean markedRead);

    public String getWhyNotAllowedToRedact();
    public void setWhyNotAllowedToRedact(String whyNotAllowedToRedact);
}

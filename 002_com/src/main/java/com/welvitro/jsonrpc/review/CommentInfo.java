/*
 * Comment record that joins a comment id and a review id with a conversation id, a
 * string-to-string creator map, text, location, creation date and type. Location, creation date
 * and type are plain strings rather than Date or enum values, so their format is set by whoever
 * fills them.
 */
package com.welvitro.jsonrpc.review;

import java.util.Map;

public interface CommentInfo extends HasCommentId, HasReviewId {

    public Integer getConversationId();
    public void setConversationId(Integer conversationId);

    public Map<String, String> getCreatorInfo();
    public void setCreatorInfo(Map<String, String> creatorInfo);

    public String getText();
    public void setText(String text);

    public String getLocation();
    public void setLocation(String location);

    public String getCreationDate();
    public void setCreationDate(String creationDate);

    public String getType();
    public void setType(String type);
}

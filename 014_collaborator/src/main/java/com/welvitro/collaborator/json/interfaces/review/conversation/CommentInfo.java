/*
 * Describes one comment. It takes the comment id and the review id from two inherited interfaces,
 * then adds a conversation id and a creator map of string pairs. Its text, location and creation
 * date are strings, and it also has an outdated flag and a type string.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

import java.util.Map;

public interface CommentInfo extends HasCommentId, HasReviewId {
    Integer getConversationId();

    void setConversationId(Integer conversationId);

    Map<String, String> getCreatorInfo();

    void setCreatorInfo(Map<String, String> creatorInfo);

    String getText();

    void setText(String text);

    String getLocation();

    void setLocation(String location);

    String getCreationDate();

    void setCreationDate(String creationDate);

    Boolean isOutdated();

    void setOutdated(Boolean outdated);

    String getType();

    void setType(String type);
}

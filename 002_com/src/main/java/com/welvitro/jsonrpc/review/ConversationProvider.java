package com.welvitro.jsonrpc.review;

import com.welvitro.jsonrpc.user.Contributor;

import java.util.List;

/**
 * Per-review state for conversation features: review id, name, the overall Conversation, a
 * Contributor list, a refresh interval and a flag for whether new conversations are allowed. Each
 * whyNotAllowedTo string pairs with one action (create comment, create defect, mark read, upload
 * content), following the same reason-string pattern used in Conversation, CommentSummary and
 * DefectSummary.
 */
public interface ConversationProvider {
    public Integer getReviewId();
    public void setReviewId(Integer reviewId);

    public String getWhyNotAllowedToCreateComment();
    public void setWhyNotAllowedToCreateComment(String whyNotAllowedToCreateComment);

    public String getWhyNotAllowedToCreateDefect();
    public void setWhyNotAllowedToCreateDefect(String whyNotAllowedToCreateDefect);

    /**
     * Boxed Boolean, so null is possible besides true and false.
     */
    public Boolean getAllowsNewConversations();
    public void setAllowsNewConversations(Boolean allowsNewConversations);

    public String getWhyNotAllowedToMarkRead();
    public void setWhyNotAllowedToMarkRead(String whyNotAllowedToMarkRead);

    public String getWhyNotAllowedToUploadContent();
    public void setWhyNotAllowedToUploadContent(String whyNotAllowedToUploadContent);

    public String getName();
    public void setName(String name);

    public Conversation getOverallConversation();
    public void setOverallConversation(Conversation overallConversation);

    public List<Contributor> getContributors();
    public void setContributors(List<Contributor> contributors);

    /**
     * The interface fixes no unit for this interval; implementations and callers must agree on
     * one.
     */
    public Integer getRefreshInterval();
    public void setRefreshInterval(Integer refreshInterval);
}

/*
 * Describes a review's conversation context. It holds the review id and name, an overall
 * Conversation, the contributor list and a refresh interval. It also has a group of permission
 * fields: several reason strings and one Boolean flag for new conversations.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

import com.welvitro.collaborator.json.interfaces.review.Contributor;
import com.welvitro.collaborator.json.interfaces.review.conversation.Conversation;

import java.util.List;

public interface ConversationProvider {
	Integer getReviewId();

	void setReviewId(Integer reviewId);

	/**
	 * Each whyNotAllowed string holds reason text for one action: comment, defect, mark read or
	 * upload content. Only new conversations use a Boolean flag instead of a reason string.
	 */
	String getWhyNotAllowedToCreateComment();

	void setWhyNotAllowedToCreateComment(String whyNotAllowedToCreateComment);

	String getWhyNotAllowedToCreateDefect();

	void setWhyNotAllowedToCreateDefect(String whyNotAllowedToCreateDefect);

	Boolean getAllowsNewConversations();

	void setAllowsNewConversations(Boolean allowsNewConversations);

	String getWhyNotAllowedToMarkRead();

	void setWhyNotAllowedToMarkRead(String whyNotAllowedToMarkRead);

	String getWhyNotAllowedToUploadContent();

	void setWhyNotAllowedToUploadContent(String whyNotAllowedToUploadContent);

	String getName();

	void setName(String name);

	/**
	 * Holds the single review-wide Conversation, separate from the per-contributor list below.
	 */
	Conversation getOverallConversation();

	void setOverallConversation(Conversation overallConversation);

	List<Contributor> getContributors();

	void setContributors(List<Contributor> contributors);

	Integer getRefreshInterval();

	void setRefreshInterval(Integer refreshInterval);
}

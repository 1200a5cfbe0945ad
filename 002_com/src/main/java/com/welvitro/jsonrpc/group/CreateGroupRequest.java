/*
 * Request parameter for creating a group, exposed only as getter/setter pairs: text title and
 * description, three nullable Boolean flags, and a guid.
 */
package com.welvitro.jsonrpc.group;

/**
 * CreateGroupRequest service parameter.
 *
 */
public interface CreateGroupRequest {

	void setTitle(String title);

	String getTitle();

	void setDescription(String description);

	String getDescription();

	void setEnabled(Boolean enabled);

	Boolean isEnabled();

	void setReviewPool(Boolean reviewPool);

	Boolean isReviewPool();

	void setAllowAssociateWithReviews(Boolean allowAssociateWithReviews);

	Boolean isAllowAssociateWithReviews();

	void setGuid(String guid);

	String getGuid();
}

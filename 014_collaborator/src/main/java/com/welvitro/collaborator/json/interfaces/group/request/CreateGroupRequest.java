/*
 * Group settings sent on creation, namely a guid, a title, a description and three switches. The
 * switches are boxed Booleans, so each may be null. EditGroupRequest and GroupDescription reuse
 * these same accessors.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;

public interface CreateGroupRequest extends HasGuid
{

	void setTitle( String title );

	String getTitle();

	void setDescription( String description );

	String getDescription();

	void setEnabled( Boolean enabled );

	Boolean isEnabled();

	void setReviewPool( Boolean reviewPool );

	Boolean isReviewPool();

	void setAllowAssociateWithReviews( Boolean allowAssociateWithReviews );

	Boolean isAllowAssociateWithReviews();

}

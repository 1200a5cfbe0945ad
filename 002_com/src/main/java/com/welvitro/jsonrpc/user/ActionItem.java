/*
 * Contract for one action item shown to a user: display texts, commit and user-action flags, a
 * relative URL, and the review and role it concerns.
 */
package com.welvitro.jsonrpc.user;

public interface ActionItem
{
	public void setText( String text );

	public String getText();

	public void setNextActionText( String nextActionText );

	public String getNextActionText();

	/**
	 * Both flags here use get prefixes on boxed Booleans, unlike the is prefix used on the trigger
	 * and settings contracts.
	 */
	public Boolean getReviewNeedsCommit();

	public void setReviewNeedsCommit( Boolean reviewNeedsCommit );

	public Boolean getRequiresUserAction();

	public void setRequiresUserAction( Boolean requiresUserAction );

	public String getRelativeUrl();

	public void setRelativeUrl( String relativeUrl );

	public Integer getReviewId();

	public void setReviewId( Integer reviewId );

	public String getReviewText();

	public void setReviewText( String reviewText );

	public String getRoleText();

	public void setRoleText( String roleText );
}

/*
 * Accessors for one action item shown to a user: display text, next-action text, two Boolean
 * flags, a relative URL, an Integer review id, and review and role text.
 */
package com.welvitro.collaborator.json.interfaces.user;

public interface ActionItem {

		public void setText(String text);
		public String getText();

		public void setNextActionText(String nextActionText);
		public String getNextActionText();

	   /**
	    * These Boolean getters use the get prefix, while several other interfaces here use is, so
	    * property-name mapping differs between them.
	    */
	   public Boolean getReviewNeedsCommit();
	   public void setReviewNeedsCommit(Boolean reviewNeedsCommit);

	   public Boolean getRequiresUserAction();
	   public void setRequiresUserAction(Boolean requiresUserAction);

	   public String getRelativeUrl();
	   public void setRelativeUrl(String relativeUrl);

	   public Integer getReviewId();
	   public void setReviewId(Integer reviewId);

	   public String getReviewText();
	   public void setReviewText(String reviewText);

	   public String getRoleText();
	   public void setRoleText(String roleText);
}

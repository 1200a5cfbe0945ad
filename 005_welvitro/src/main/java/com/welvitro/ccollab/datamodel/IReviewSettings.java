/*
 * Read-only accessors for settings on tab width (global or per user), mark-read options,
 * notification email, bug links, access and upload restrictions, reopening, deletion and deadline
 * defaults.
 */
package com.welvitro.ccollab.datamodel;

public interface IReviewSettings
{
	boolean getAllowMarkAllRead();

	boolean getAllowMarkEverythingRead();

	boolean getUseGlobalTabWidth();

	int getGlobalTabWidth();

	int getTabWidth( User _id );

	boolean getSendEmailFromUser();

	String getNotificationEmailList();

	String getDefaultFromAddress();

	String getBugCreateUrl(String issueIdentifier);

	ReviewAccess getReviewAccessRestricted();

	boolean getReviewUploadRestricted();

	boolean getAllowReopenReviews();

	boolean getAllowDeleteReviews();

	int getReviewDeadlineDefault();
}

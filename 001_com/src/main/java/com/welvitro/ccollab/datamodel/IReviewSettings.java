/*
 * Read-only queries for review settings: yes-or-no permissions, numeric defaults, notification
 * addresses, and a ReviewAccess value for access restriction. Upload restriction, by contrast, is
 * a plain boolean.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.ReviewAccess;

public interface IReviewSettings
{
	public boolean getAllowMarkAllRead();
	
	public boolean getAllowMarkEverythingRead();

	public int getDefaultTabWidth();

	public boolean getSendEmailFromUser();

	public String getNotificationEmailList();

	public String getDefaultFromAddress();

	/**
	 * The base URL is passed in, so the result depends on the caller's base.
	 */
	public String getBugCreateUrl( String baseUrl );

	public ReviewAccess getReviewAccessRestricted();

	public boolean getReviewUploadRestricted();

	public boolean getAllowReopenReviews();

	public boolean getAllowDeleteReviews();

	public boolean getAllowParticipantRejectReviews();

	public int getReviewDeadlineDefault();
	
}

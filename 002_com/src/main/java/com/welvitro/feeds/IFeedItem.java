package com.welvitro.feeds;

import java.util.Date;

/**
 * One item of an {@link IFeed}.
 */
public interface IFeedItem
{
	String getTitle();

	String getDescription();

	String getUrl();

	String getGuid();

	Date getDate();

	String getAuthorName();

	String getAuthorEmail();
}

package com.welvitro.feeds;

/**
 * A feed of items, such as an RSS channel.
 */
public interface IFeed
{
	String getTitle();

	String getDescription();

	/**
	 * @return how many minutes a reader may keep the feed before asking again
	 */
	int getCacheableMinutes();

	/**
	 * @return at most maxQuantity items, newest first
	 */
	IFeedItem[] getItems(int maxQuantity);
}

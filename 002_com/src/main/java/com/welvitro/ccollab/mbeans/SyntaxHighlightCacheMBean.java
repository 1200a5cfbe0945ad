package com.welvitro.ccollab.mbeans;

/**
 * JMX view of the cache of syntax-highlighted files.
 */
public interface SyntaxHighlightCacheMBean
{
	long getCacheRequests();

	double getHitRate();

	long getCost();

	long getMaxCost();
}

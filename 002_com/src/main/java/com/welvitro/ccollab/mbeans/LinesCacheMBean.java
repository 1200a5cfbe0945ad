package com.welvitro.ccollab.mbeans;

/**
 * JMX view of the cache of parsed lines of files.
 */
public interface LinesCacheMBean
{
	long getCacheRequests();

	double getHitRate();

	long getCost();

	long getMaxCost();
}

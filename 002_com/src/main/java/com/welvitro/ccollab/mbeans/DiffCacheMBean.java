package com.welvitro.ccollab.mbeans;

/**
 * JMX view of the cache of differences between versions.
 */
public interface DiffCacheMBean
{
	int getSize();

	int getCacheQueries();

	double getHitRate();

	long getMaxCost();

	void clear();
}

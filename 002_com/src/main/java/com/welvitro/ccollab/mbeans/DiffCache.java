package com.welvitro.ccollab.mbeans;

import com.welvitro.ccollab.datamodel.diff.VersionDiffCache;

/**
 * Reports the statistics of the cache of differences between versions over JMX, and empties it.
 */
public class DiffCache implements DiffCacheMBean
{
	@Override
	public int getSize()
	{
		return VersionDiffCache.getInstance().size();
	}

	@Override
	public int getCacheQueries()
	{
		return VersionDiffCache.getInstance().getCacheQueries();
	}

	@Override
	public double getHitRate()
	{
		return VersionDiffCache.getInstance().getHitRate();
	}

	@Override
	public long getMaxCost()
	{
		return VersionDiffCache.getInstance().getMaxCost();
	}

	@Override
	public void clear()
	{
		VersionDiffCache.getInstance().clear();
	}
}

package com.welvitro.ccollab.mbeans;

import com.welvitro.ccollab.CodeCollaborator;

/**
 * Reports the statistics of the cache of parsed lines of files over JMX.
 */
public class LinesCache implements LinesCacheMBean
{
	@Override
	public long getCacheRequests()
	{
		return CodeCollaborator.getInstance().getParseLinesCache().getCacheRequests();
	}

	@Override
	public double getHitRate()
	{
		return CodeCollaborator.getInstance().getParseLinesCache().getHitRate();
	}

	@Override
	public long getCost()
	{
		return CodeCollaborator.getInstance().getParseLinesCache().getCost();
	}

	@Override
	public long getMaxCost()
	{
		return CodeCollaborator.getInstance().getParseLinesCache().getMaxCost();
	}
}

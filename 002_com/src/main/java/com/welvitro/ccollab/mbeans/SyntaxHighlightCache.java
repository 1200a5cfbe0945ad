/*
 * Each attribute looks up the syntax-highlight cache from the CodeCollaborator singleton on every
 * call and returns its reading unchanged, so the values describe the cache in use at the moment of
 * the read.
 */
package com.welvitro.ccollab.mbeans;

import com.welvitro.ccollab.CodeCollaborator;

/**
 * Reports the statistics of the cache of syntax-highlighted files over JMX.
 */
public class SyntaxHighlightCache implements SyntaxHighlightCacheMBean
{
	@Override
	public long getCacheRequests()
	{
		return CodeCollaborator.getInstance().getSyntaxHighlightCache().getCacheRequests();
	}

	@Override
	public double getHitRate()
	{
		return CodeCollaborator.getInstance().getSyntaxHighlightCache().getHitRate();
	}

	@Override
	public long getCost()
	{
		return CodeCollaborator.getInstance().getSyntaxHighlightCache().getCost();
	}

	@Override
	public long getMaxCost()
	{
		return CodeCollaborator.getInstance().getSyntaxHighlightCache().getMaxCost();
	}
}

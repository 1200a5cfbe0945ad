package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.feeds.IFeed;

/**
 * Base of the feeds made from the review data of one engine.
 */
public abstract class CollabFeedBase implements IFeed
{
	protected final Engine engine;

	protected CollabFeedBase(Engine engine)
	{
		this.engine = engine;
	}
}

/*
 * Engine object linking one Review to one Changelist by id. The ids come from its data record and
 * are resolved through the Engine on demand.
 */
package com.welvitro.ccollab.datamodel;

public class JoinReviewChangelist extends EngineObjectBase<JoinReviewChangelist, JoinReviewChangelistData>
{
	public static final JoinReviewChangelist[] EMPTY_ARRAY = new JoinReviewChangelist[0];
	
	private transient Changelist changelist;
	
	public JoinReviewChangelist(Engine _engine, JoinReviewChangelistData _data)
	{
		super(_engine, _data);
	}

	public Review getReview()
    {
        return getEngine().loadEngineObjectById( Review.class, data.reviewId);
    }

	
	/**
	 * Loads the changelist once, then reuses the transient cache. getReview, by contrast, loads on
	 * every call.
	 */
	public synchronized Changelist getChangelist() 
	{
		if (changelist == null)
			changelist = getEngine().loadEngineObjectById( Changelist.class, data.changelistId);
		return changelist;
	}

	public Integer getChangelistId() 
	{
		return data.changelistId;
	}
	
	
}

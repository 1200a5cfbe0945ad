/*
 * Engine-backed link between a review and a changelist. The review is looked up through the engine
 * on every call. The changelist is loaded once and kept in a transient field, and getChangelist is
 * synchronized so that concurrent first calls perform a single load. getChangelistId reads the id
 * without loading anything.
 */
package com.welvitro.ccollab.datamodel;

public class JoinReviewChangelist extends
		EngineObjectBase<JoinReviewChangelist, JoinReviewChangelistData>
{
    static public final JoinReviewChangelist[]  EMPTY_ARRAY = new JoinReviewChangelist[0];

    private transient Changelist                changelist;

    public JoinReviewChangelist(Engine engine, JoinReviewChangelistData data)
    {
        super(engine, data);
    }

    public Review getReview()
    {
        return getEngine().loadEngineObjectById(Review.class, data.reviewId);
    }

    public synchronized Changelist getChangelist()
    {
        if (changelist == null)
        {
            changelist = getEngine().loadEngineObjectById(Changelist.class,
                    data.changelistId);
        }
        return changelist;
    }
    
    public int getChangelistId()
    {
        return data.changelistId;
    }
}

/*
 * Persisted join record holding review, changelist and user ids. Its validators mark all three as
 * indexed foreign keys, and the user id is marked as present only from database version 501
 * onward.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

public class JoinReviewChangelistData extends
		DataObjectBase<JoinReviewChangelist, JoinReviewChangelistData>
{
	@Override
	public void getValidators(Map<String, DataValidator> dataValidators)
	{
		super.getValidators(dataValidators);
		dataValidators.put(Fields.REVIEW_ID,
				DataValidator.getIndexedId().setForeignKey(ReviewData.class, false));
		dataValidators.put(Fields.CHANGELIST_ID,
				DataValidator.getIndexedId().setForeignKey(ChangelistData.class, false));
        dataValidators.put(Fields.USER_ID,
                DataValidator.getIndexedId().setForeignKey(UserData.class, false).
                	setSince( 501 ));
	}

	public Integer reviewId = 0;
    public Integer changelistId = 0;
    public Integer userId = 0;
	
    /**
     * Reads the id of each argument, so all three must be non-null or a NullPointerException is
     * thrown. Each id starts at 0 until this runs.
     */
    public void initialize( Review review, Changelist changelist, User user )
    {
    	reviewId = review.getId();
        changelistId = changelist.getId();
        userId = user.getId();
    }
    
	/**
	 * Each name constant matches the name of a public field of this class. The validators above
	 * use them as keys.
	 */
	static public class Fields
	{
        static final public String ID = "id";
        
        static final public String REVIEW_ID = "reviewId";
        static final public String CHANGELIST_ID = "changelistId";
        static final public String USER_ID = "userId";     
	}
}

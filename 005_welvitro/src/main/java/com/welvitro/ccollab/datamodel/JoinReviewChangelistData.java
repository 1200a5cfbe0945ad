/*
 * Persistent record behind JoinReviewChangelist, holding review, changelist and user ids, each
 * validated as an indexed foreign key to its data class.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class JoinReviewChangelistData extends DataObjectBase<JoinReviewChangelist, JoinReviewChangelistData>
{
	public Integer reviewId;
	public Integer changelistId;
	public Integer userId;

	/**
	 * Each id starts at 0 until initialize copies in real ones.
	 */
	public JoinReviewChangelistData()
	{
		reviewId = 0;
		changelistId = 0;
		userId = 0;
	}

	public void getValidators( Map<String, DataValidator> out )
	{
		super.getValidators( out );
		out.put( "reviewId", DataValidator.getIndexedId().setForeignKey( ReviewData.class, false ) );
		out.put( "changelistId", DataValidator.getIndexedId().setForeignKey( ChangelistData.class, false ));
		out.put( "userId", DataValidator.getIndexedId().setForeignKey( UserData.class, false ).setSince(501) );
	}

	/**
	 * Calls getId() on all three arguments, so none may be null.
	 */
	public void initialize( Review _review, Changelist _changelist, User _user)
	{
		reviewId = _review.getId();
		changelistId = _changelist.getId();
		userId = _user.getId();
	}
}

/*
 * Persisted record that links a user, a review and a remote system to an issue by id and key. Its
 * validators declare the three ids as foreign keys and limit the issue key length.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

public class JiraAssignmentData extends DataObjectBase< JiraAssignment, JiraAssignmentData >
{
	@Override
	public void getValidators(Map<String, DataValidator> dataValidators)
	{
		super.getValidators(dataValidators);
		dataValidators.put("userId", DataValidator.getObjectId().setForeignKey(UserData.class, false));
		dataValidators.put("reviewId", DataValidator.getObjectId().setForeignKey(ReviewData.class, false));
		dataValidators.put("remoteSystemId", DataValidator.getObjectId().setForeignKey(RemoteSystemData.class, false));
		// The bounds run from 0 to 255, so an empty issue key, which is also the default, stays
		// within range.
		dataValidators.put("issueKey", new DataValidator(0,255));
	}

	public Integer userId = 0;

	public Integer reviewId = 0;

	public Integer issueId = 0;
	
	public String issueKey = "";
	
	public Integer remoteSystemId = 0;

	/**
	 * Overwrites all five fields exactly as given, so a null argument replaces the default of 0 or
	 * "" with null.
	 */
	public void initialize( Integer userId, Integer reviewId, Integer issueId, String issueKey, Integer remoteSystemId )
	{
		this.userId = userId;
		this.reviewId = reviewId;
		this.issueId = issueId;
		this.issueKey = issueKey;
		this.remoteSystemId = remoteSystemId;
	}
}

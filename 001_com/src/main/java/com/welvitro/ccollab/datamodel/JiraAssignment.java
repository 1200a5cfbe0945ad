/*
 * Engine-backed wrapper over a JiraAssignmentData record. The issue key and issue id are read and
 * written directly on the data fields. The review, user and remote system are looked up by id
 * through the engine on every call, and this class keeps no copy of them.
 */
package com.welvitro.ccollab.datamodel;

public class JiraAssignment extends EngineObjectBase<JiraAssignment, JiraAssignmentData>
{
	static public final JiraAssignment[]	EMPTY_ARRAY	= new JiraAssignment[0];

	public JiraAssignment( Engine engine, JiraAssignmentData data )
	{
		super( engine, data );
	}

	public String getIssueKey()
	{
		return data.issueKey;
	}

	public void setIssueKey( String issueKey )
	{
		data.issueKey = issueKey;
	}

	public Integer getIssueId()
	{
		return data.issueId;
	}

	public void setIssueId( Integer issueId )
	{
		data.issueId = issueId;
	}

	public Review getReview()
	{
		return getEngine().loadEngineObjectById( Review.class, data.reviewId );
	}

	public User getUser()
	{
		return getEngine().loadEngineObjectById( User.class, data.userId );
	}

	public RemoteSystem getRemoteSystem()
	{
		return getEngine().loadEngineObjectById( RemoteSystem.class, data.remoteSystemId );
	}
}

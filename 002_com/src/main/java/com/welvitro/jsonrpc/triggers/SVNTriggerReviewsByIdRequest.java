/*
 * Trigger request that adds a list of paths and an integer change list id to the base trigger
 * fields.
 */
package com.welvitro.jsonrpc.triggers;

import java.util.List;

public interface SVNTriggerReviewsByIdRequest extends TriggerBaseRequest
{
	List<String> getPaths();

	void setPaths( List<String> paths );

	Integer getChangeListId();

	void setChangeListId( Integer changeListId );
}

/*
 * Adds a list of path strings and an Integer changelist id to the trigger command and user guid
 * from TriggerBaseRequest.
 */
package com.welvitro.collaborator.json.interfaces.triggers.request;

import java.util.List;

public interface SVNTriggerReviewsByIdRequest extends TriggerBaseRequest {

	List<String> getPaths();

	void setPaths(List<String> paths);

	Integer getChangeListId();

	void setChangeListId(Integer changeListId);
}

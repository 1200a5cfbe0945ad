package com.welvitro.collaborator.json.interfaces.group.response;

import java.util.List;

/**
 * result of importing groups from external users directory.
 */
public interface SyncGroupResponse
{
	/**
	 * Errors are plain message strings and carry no separate codes.
	 */
	List<String> getErrorMsgList();

	void setErrorMsgList( List<String> errorMessages);

}

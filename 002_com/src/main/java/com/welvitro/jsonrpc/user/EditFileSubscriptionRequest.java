/*
 * Create-subscription request extended with a second, new file pattern string.
 */
package com.welvitro.jsonrpc.user;

public interface EditFileSubscriptionRequest extends CreateFileSubscriptionRequest
{
	String getNewFilePattern();

	void setNewFilePattern( String newFilePattern );
}

/*
 * Extends CreateRequest with a new login string, kept beside the inherited login.
 */
package com.welvitro.jsonrpc.user;

public interface EditRequest extends CreateRequest
{
	String getNewLogin();

	void setNewLogin( String newLogin );
}

/*
 * User info extended with an initials string.
 */
package com.welvitro.jsonrpc.user;

public interface Contributor extends UserInfo
{
	String getInitials();

	void setInitials( String initials );
}

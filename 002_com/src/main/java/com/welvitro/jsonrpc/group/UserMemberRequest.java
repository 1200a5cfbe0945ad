/*
 * Carries the inherited guid plus a member identified by login.
 */
package com.welvitro.jsonrpc.group;

/**
 * UserMemberRequest service parameter.
 *
 */
public interface UserMemberRequest extends HasGuid {

	public void setMemberLogin(String memberLogin);

	public String getMemberLogin();
}

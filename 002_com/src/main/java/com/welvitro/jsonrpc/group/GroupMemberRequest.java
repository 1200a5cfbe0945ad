/*
 * Carries the inherited guid plus a second guid for a member.
 */
package com.welvitro.jsonrpc.group;

/**
 * GroupMemberRequest service parameter.
 *
 */
public interface GroupMemberRequest extends HasGuid {

	void setMemberGuid(String memberGuid);

	String getMemberGuid();
}

package com.welvitro.jsonrpc.group;

/**
 * EditGroupRequest service parameter.
 *
 */
public interface EditGroupRequest extends CreateGroupRequest, HasGuid {
}

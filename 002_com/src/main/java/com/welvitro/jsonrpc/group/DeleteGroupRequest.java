package com.welvitro.jsonrpc.group;

/**
 * DeleteGroupRequest service parameter.
 *
 */
public interface DeleteGroupRequest extends HasGuid {
}

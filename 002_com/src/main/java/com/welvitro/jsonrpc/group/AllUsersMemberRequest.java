package com.welvitro.jsonrpc.group;

/**
 * AllUsersMemberRequest service parameter.
 *
 */
public interface AllUsersMemberRequest extends HasGuid {
}

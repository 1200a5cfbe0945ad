/*
 * Enum of five access policy constants, read and written through BaseReview's accessPolicy
 * property.
 */
package com.welvitro.jsonrpc.review;

public enum AccessPolicy {
    ANYONE,
    GROUP,
    PARTICIPANTS,
    GROUP_AND_PARTICIPANTS,
    GROUP_OR_PARTICIPANTS
}

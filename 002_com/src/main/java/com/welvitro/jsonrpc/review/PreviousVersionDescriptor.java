package com.welvitro.jsonrpc.review;

/**
 * Adds no members to BaseVersionDescriptor and serves only as a distinct type.
 */
public interface PreviousVersionDescriptor extends BaseVersionDescriptor {
}

package com.welvitro.jsonrpc.review;

public interface VersionDescriptor extends BaseVersionDescriptor
{
	/**
	 * Auxiliary information used for displaying the differences between two versions.
	 */
	PreviousVersionDescriptor getBaseVersion();
	/**
	 * Unlike ReviewVersion, the base here is a PreviousVersionDescriptor, not the same type.
	 */
	void setBaseVersion(PreviousVersionDescriptor value);
}

package com.welvitro.jsonrpc.review;

public interface ReviewVersion
	extends BaseVersionDescriptor
{
	/** Unique file version Id. */
	Integer getId();
	void setId(Integer value);
	
	/**
	 * Auxiliary information used for displaying the differences between two versions. */
	ReviewVersion getBaseVersion();
	/**
	 * Recursive type: a base version may itself carry a base version.
	 */
	void setBaseVersion(ReviewVersion value);
}

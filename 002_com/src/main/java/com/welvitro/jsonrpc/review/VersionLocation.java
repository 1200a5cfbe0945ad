/*
 * Review location narrowed to a file path and an optional version id.
 */
package com.welvitro.jsonrpc.review;

public interface VersionLocation 
	extends ReviewLocation
{
	String getPath();
	void setPath( String value );
	Integer getVersionId(); /* nullable */
	void setVersionId( Integer value );
}

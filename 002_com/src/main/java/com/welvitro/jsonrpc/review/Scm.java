package com.welvitro.jsonrpc.review;

/**
 * The SCM system a file or changelist of a review comes from.
 */
public interface Scm
{
	String getToken();
	void setToken( String value );

	String getDisplayName();
	void setDisplayName( String value );
}

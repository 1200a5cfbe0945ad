package com.welvitro.jsonrpc.review;

import com.welvitro.jsonrpc.user.ClientBuildRequest;
import com.welvitro.jsonrpc.user.ClientGuidRequest;

import java.util.Map;

public interface ReviewSummaryRequest 
	extends HasReviewId, ClientBuildRequest, ClientGuidRequest
{
	/** A token that represents the version of the summary already loaded onto the client. */
	String getUpdateToken();
	void setUpdateToken( String value );

	/**
	 * Boxed Boolean with no nullable marker; still null-check before unboxing.
	 */
	Boolean getActive();
	void setActive( Boolean value );

	/**
	 * Keys and values are plain strings.
	 */
	Map<String, String> getConsolidationMethods();
	void setConsolidationMethods( Map<String, String> value );
}

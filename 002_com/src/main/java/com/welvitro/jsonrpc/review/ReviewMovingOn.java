/*
 * State for moving a review forward: its summary, an explanation and the phase. It also holds
 * nullable reasons that block waiting, finishing or annotating, plus author role and signature
 * details.
 */
package com.welvitro.jsonrpc.review;

import java.util.Map;

public interface ReviewMovingOn
{
	ReviewSummary getReviewSummary();
	void setReviewSummary( ReviewSummary value );
	
	String getExplanation();
	void setExplanation( String value );
	
	ReviewPhase getPhase();
	void setPhase( ReviewPhase value );
	
	/**
	 * Reasons keyed by string; the map may be null, not just empty.
	 */
	Map<String, String> getWhyNotAllowedToWait(); /* nullable */
	void setWhyNotAllowedToWait( Map<String, String> value );
	
	Map<String, String> getWhyNotAllowedToFinish(); /* nullable */
	void setWhyNotAllowedToFinish( Map<String, String> value );
	
	String getWhyNotAllowedToAnnotate(); /* nullable */
	void setWhyNotAllowedToAnnotate( String value );
	
	/**
	 * Boxed and nullable, so unboxing it to boolean throws NullPointerException when unset.
	 */
	Boolean isAuthorRole(); /* nullable */
	void setAuthorRole( Boolean value );
	
	String getAuthorRoleName(); /* nullable */
	void setAuthorRoleName( String value );
	
	String getSignatureStatus(); /* nullable */
	void setSignatureStatus( String value );
	
	Boolean isNeedsSignatures(); /* nullable */
	void setNeedsSignatures( Boolean value );
}

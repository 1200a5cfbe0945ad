/*
 * One changelist in a review summary: numeric id, SCM id, authors, name, description, date string
 * and its files.
 */
package com.welvitro.jsonrpc.review;

import java.util.ArrayList;
import java.util.List;

public interface ReviewSummaryChangelist
{
	Integer getChanglistId();
	void setChanglistId( Integer value );
	
	String getScmId();
	void setScmId( String value );
	
	/**
	 * Typed as ArrayList rather than List, so callers must pass that concrete class.
	 */
	ArrayList<String> getAuthors();
	void setAuthors( ArrayList<String> value );
	
	String getName();
	void setName( String value );
	
	String getDescription();
	void setDescription( String value );
	
	String getDate();
	void setDate( String value );
	
	List<ReviewSummaryFile> getReviewSummaryFiles();
	void setReviewSummaryFiles( List<ReviewSummaryFile> value );
}

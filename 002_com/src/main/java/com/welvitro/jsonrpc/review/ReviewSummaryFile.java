/*
 * Summary of one file in a review: latest version id, paths, change type, source, annotation, line
 * counts, status text, rework count and conversation summaries.
 */
package com.welvitro.jsonrpc.review;

import java.util.List;

public interface ReviewSummaryFile
{
	Integer getLatestVersionId();
	void setLatestVersionId( Integer value );
	
	String getPath();
	void setPath( String value );
	
	/**
	 * Nullable, unlike path, so callers must check it before use.
	 */
	String getLocalFilePath(); /* nullable */
	void setLocalFilePath( String value );
	
	String getChangeType();
	void setChangeType( String value );
	
	String getFileSource();
	void setFileSource( String value );
	
	String getAnnotation();
	void setAnnotation( String value );
	
	/**
	 * Line counts are boxed Integers, so unboxing a null value throws NullPointerException.
	 */
	Integer getLinesAdded();
	void setLinesAdded( Integer value );
	
	Integer getLinesModified();
	void setLinesModified( Integer value );
	
	Integer getLinesDeleted();
	void setLinesDeleted( Integer value );
	
	String getStatusText();
	void setStatusText( String value );
	
	Integer getNumReworks();
	void setNumReworks( Integer value );
	
	List<ConversationSummary> getConversationSummarys();
	void setConversationSummarys( List<ConversationSummary> value );
}

/*
 * SCM data in a review summary: id, default consolidation method, consolidated changelist ids and
 * the consolidated result, plus each changelist summary.
 */
package com.welvitro.jsonrpc.review;

import java.util.List;

public interface ScmMaterials
	extends Scm
{
	String getId();
	void setId( String value );
	
	String getDefaultConsolidationMethod();
	void setDefaultConsolidationMethod( String value );
	
	/**
	 * Integer ids of the changelists merged into getConsolidatedChangelist.
	 */
	List<Integer> getConsolidatedChangelistIds();
	void setConsolidatedChangelistIds( List<Integer> value );
	
	ReviewSummaryChangelist getConsolidatedChangelist();
	void setConsolidatedChangelist( ReviewSummaryChangelist value );
	
	List<ReviewSummaryChangelist> getReviewSummaryChangelists();
	void setReviewSummaryChangelists( List<ReviewSummaryChangelist> value );
}

/*
 * Bundles a review's general info, participants, defect log entries, SCM materials and moving-on
 * state, plus conversations from ConversationProvider.
 */
package com.welvitro.jsonrpc.review;

import java.util.List;

public interface ReviewSummary
	extends ConversationProvider
{
	ReviewGeneralInfo getGeneralInfo();
	void setGeneralInfo( ReviewGeneralInfo value );
	
	List<ReviewParticipant> getReviewParticipants();
	void setReviewParticipants( List<ReviewParticipant> value );
	
	List<DefectLogEntry> getDefectLogEntrys();
	void setDefectLogEntrys( List<DefectLogEntry> value );
	
	List<ScmMaterials> getScmMaterials();
	void setScmMaterials( List<ScmMaterials> value );
	
	ReviewMovingOn getReviewMovingOn();
	void setReviewMovingOn( ReviewMovingOn value );
	
	/**
	 * Nullable Boolean; unboxing an unset value throws NullPointerException.
	 */
	Boolean isCommitTodo(); /* nullable */
	void setCommitTodo( Boolean value );
}

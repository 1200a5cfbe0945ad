/*
 * Declares getters and setters for review-process settings: Boolean switches, one Integer
 * deadline, lists of diff-viewer character sets and reject reasons, a reject-reason description,
 * and the role and phase allowed to hide files. Every property has a boxed or reference type, so
 * an implementation can hold null for any setting that was left unset. No call order is required,
 * because each value is read and written independently.
 */
package com.welvitro.collaborator.json.interfaces.reviewprocess;

import java.util.List;

public interface AdminReviewProcessOptions {
	Boolean getAllowSystemAdministratorPerformReviews();

	void setAllowSystemAdministratorPerformReviews(
			Boolean allowSystemAdministratorPerformReviews);

	Boolean getAllowMarkAllRead();

	void setAllowMarkAllRead(Boolean allowMarkAllRead);

	Boolean getAllowReopenReviews();

	void setAllowReopenReviews(Boolean allowReopenReviews);

	Boolean getAllowEditReviewDetailsAfterComplete();

	void setAllowEditReviewDetailsAfterComplete(
			Boolean allowEditReviewDetailsAfterComplete);

	Boolean getCreateCommitActionItem();

	void setCreateCommitActionItem(Boolean createCommitActionItem);

	Boolean getAllowDeleteReviews();

	void setAllowDeleteReviews(Boolean allowDeleteReviews);

	Boolean getAllowParticipantsRejectReviews();

	void setAllowParticipantsRejectReviews(
			Boolean allowParticipantsRejectReviews);

	/**
	 * The deadline is an Integer rather than an int, so an unset deadline (null) can be told apart
	 * from zero.
	 */
	Integer getReviewDeadline();

	void setReviewDeadline(Integer reviewDeadline);

	Boolean getCollectMetrics();

	void setCollectMetrics(Boolean collectMetrics);

	List<String> getCharacterSetsForDiffViewer();

	void setCharacterSetsForDiffViewer(List<String> characterSetsForDiffViewer);

	Boolean getEnableUserFileActivityLog();

	void setEnableUserFileActivityLog(Boolean enableUserFileActivityLog);

	Boolean getMovePullRequestReviewToInspection();

	void setMovePullRequestReviewToInspection(
			Boolean movePullRequestReviewToInspection);

	String getReviewRejectReasonDescription();

	void setReviewRejectReasonDescription(String reviewRejectReasonDescription);

	List<String> getReviewRejectReasons();

	void setReviewRejectReasons(List<String> reviewRejectReasons);

	/**
	 * The role allowed to hide files is a single String here, while AdminHideFileRolePhaseResponse
	 * carries roles and phases as lists of strings.
	 */
	String getHideFilesAllowedRole();

	void setHideFilesAllowedRole(String allowHideFilesForAuthor);

	Boolean getShowHiddenFileOnChange();

	public void setShowHiddenFileOnChange(Boolean showHiddenFileOnChange);

	String getHideFilesAllowedPhase();

	void setHideFilesAllowedPhase(String hideFilesAllowedPhase);

}

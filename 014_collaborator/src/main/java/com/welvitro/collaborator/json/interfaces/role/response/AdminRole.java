/*
 * Describes one role's participant limits and permissions through getters and setters, and takes
 * its identifier from HasId. Counts are Integers, flags are Booleans and privileges are single
 * Character codes, so any of them can be null.
 */
package com.welvitro.collaborator.json.interfaces.role.response;

import com.welvitro.collaborator.json.interfaces.HasId;

public interface AdminRole extends HasId {

	/**
	 * Three counts follow: the minimum required in a review, the minimum needed to finish it, and
	 * the maximum allowed.
	 */
	public Integer getMinRequiredInReview();

	public void setMinRequiredInReview(Integer minRequiredInReview);

	public Integer getMinNumberToFinishReview();

	public void setMinNumberToFinishReview(Integer minNumberToFinishReview);

	public Integer getMaxAllowedInReview();

	public void setMaxAllowedInReview(Integer maxAllowedInReview);

	public Boolean isAllowedToFinishReviews();

	public void setAllowedToFinishReviews(Boolean allowedToFinishReviews);

	public Character getOwnDefectPrivileges();

	public void setOwnDefectPrivileges(Character ownDefectPrivileges);

	public Character getOtherDefectPrivileges();

	public void setOtherDefectPrivileges(Character otherDefectPrivileges);

	/**
	 * These five Boolean flags use the same method names as in AdminRoleConfigurationBase, unlike
	 * the counts and privilege codes, whose names differ between the two types.
	 */
	public Boolean isForcedToReadAllComments();

	public void setForcedToReadAllComments(Boolean forcedToReadAllComments);

	public Boolean isAllowedToModifyReviewGeneralInfo();

	public void setAllowedToModifyReviewGeneralInfo(
			Boolean allowedToModifyReviewGeneralInfo);

	public Boolean isAllowedToModifyChecklist();

	public void setAllowedToModifyChecklist(Boolean allowedToModifyChecklist);

	public Boolean isAllowedToModifyParticipants();

	public void setAllowedToModifyParticipants(
			Boolean allowedToModifyParticipants);

	public Boolean isRequiredElectronicSignature();

	public void setRequiredElectronicSignature(
			Boolean requiredElectronicSignature);

	/**
	 * Despite the is prefix, this returns a Character code, not a Boolean.
	 */
	Character isRedactCommentPrivileges();

	void setRedactCommentPrivileges(Character isRedactCommentPrivileges);
}

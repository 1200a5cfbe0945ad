/*
 * Holds a role configuration without an identifier: a name, a description, minimum and maximum
 * participant counts, three privilege values kept as Character codes, and Boolean permission
 * flags. AdminRoleConfigurationWithId adds the identifier for stored roles.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate;

public interface AdminRoleConfigurationBase {
	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);

	/**
	 * The count names are spelled out here (Minimum, Maximum), while AdminRole abbreviates them
	 * (Min, Max), so code copying between the two types has to pair the methods by meaning.
	 */
	public Integer getMinimumRequiredInReview();

	public void setMinimumRequiredInReview(Integer minimumRequiredInReview);

	public Integer getMaximumAllowedInReview();

	public void setMaximumAllowedInReview(Integer maximumAllowedInReview);

	public Character getOwnDefectPrivilegesCode();

	public void setOwnDefectPrivilegesCode(Character ownDefectPrivilegesCode);

	public Character getOtherDefectPrivilegesCode();

	public void setOtherDefectPrivilegesCode(
			Character otherDefectPrivilegesCode);

	/**
	 * Finishing reviews is a Character code here, whereas AdminRole exposes the same permission as
	 * a Boolean flag.
	 */
	public Character getFinishReviewCode();

	public void setFinishReviewCode(Character finishReviewCode);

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

	public void setMinimumNumberRequiredToFinish(
			Integer minimumNumberRequiredToFinish);

	public Integer getMinimumNumberRequiredToFinish();
}

/*
 * Groups the available code and description pairs into three lists: own-defect privileges,
 * other-defect privileges and finishing reviews. These match the three Character code properties
 * of AdminRoleConfigurationBase.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate.response;

import java.util.List;

public interface CodeDescriptionResponse {
	public List<CodeDescription> getOwnDefectPrivilegesCodes();

	public void setOwnDefectPrivilegesCodes(
			List<CodeDescription> ownDefectPrivilegesCodes);

	public List<CodeDescription> getOtherDefectPrivilegesCodes();

	public void setOtherDefectPrivilegesCodes(
			List<CodeDescription> otherDefectPrivilegesCodes);

	public List<CodeDescription> getFinishReviewCodes();

	public void setFinishReviewCodes(List<CodeDescription> finishReviewCodes);
}

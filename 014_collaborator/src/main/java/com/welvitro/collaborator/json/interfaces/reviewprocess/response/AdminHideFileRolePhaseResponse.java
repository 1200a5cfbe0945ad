/*
 * Pairs two string lists, the roles and the phases in which hiding files is allowed, each with its
 * own getter and setter.
 */
package com.welvitro.collaborator.json.interfaces.reviewprocess.response;

import java.util.List;

public interface AdminHideFileRolePhaseResponse {
	List<String> getHideFilesAllowedRole();

	void setHideFilesAllowedRole(List<String> allowHideFilesForRoles);

	List<String> getHideFilesAllowedPhase();

	void setHideFilesAllowedPhase(List<String> hideFilesAllowedPhases);
}

/*
 * Supplies a new template's name and its four role configurations as read-only values; none of
 * them carries an identifier, because AdminRoleConfigurationBase does not extend HasId.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate.request;

import com.welvitro.collaborator.json.interfaces.roletemplate.AdminRoleConfigurationBase;

public interface CreateAdminRoleTemplateRequest {

	AdminRoleConfigurationBase getAuthorRole();

	AdminRoleConfigurationBase getModeratorRole();

	AdminRoleConfigurationBase getObserverRole();

	AdminRoleConfigurationBase getReviewerRole();

	String getName();
}

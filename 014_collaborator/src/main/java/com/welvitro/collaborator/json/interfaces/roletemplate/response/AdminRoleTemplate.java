/*
 * Models a named role template with its own identifier and four role slots: moderator, author,
 * reviewer and observer. Each slot is an AdminRoleConfigurationWithId, so every role carries its
 * own identifier as well as the template's.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate.response;

import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.roletemplate.AdminRoleConfigurationWithId;

public interface AdminRoleTemplate extends HasId {
	public String getName();

	public void setName(String name);

	AdminRoleConfigurationWithId getModeratorRole();

	AdminRoleConfigurationWithId getAuthorRole();

	AdminRoleConfigurationWithId getReviewerRole();

	AdminRoleConfigurationWithId getObserverRole();

	void setModeratorRole(AdminRoleConfigurationWithId moderator);

	void setAuthorRole(AdminRoleConfigurationWithId author);

	void setReviewerRole(AdminRoleConfigurationWithId reviewer);

	void setObserverRole(AdminRoleConfigurationWithId observer);

}

/*
 * Wraps a list of role templates in a single getter and setter pair.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate.response;

import java.util.List;

public interface AdminRoleTemplatesResponse {

	public List<AdminRoleTemplate> getRoleTemplates();

	public void setRoleTemplates(List<AdminRoleTemplate> roleTemplates);

}

/*
 * Reuses the whole AdminRoleTemplate shape for edits, so an edit sends the same name, identifier
 * and four identified roles that a response carries.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate.request;

import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.roletemplate.response.AdminRoleTemplate;

public interface EditAdminRoleTemplateRequest extends AdminRoleTemplate, HasId {

}

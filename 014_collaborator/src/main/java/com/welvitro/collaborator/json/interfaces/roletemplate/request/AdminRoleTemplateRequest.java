/*
 * Carries only a role template's identifier, from HasId, and its name.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate.request;

import com.welvitro.collaborator.json.interfaces.HasId;

public interface AdminRoleTemplateRequest extends HasId {

	String getName();

	void setName(String name);
}

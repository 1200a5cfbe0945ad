/*
 * Adds a HasId identifier to the base role configuration and declares nothing else.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate;

import com.welvitro.collaborator.json.interfaces.HasId;

public interface AdminRoleConfigurationWithId extends AdminRoleConfigurationBase, HasId {
}

/*
 * Resolves an integer role value once, in the constructor, through
 * CustomFieldModifyRole.getModifyRoleByValue, and exposes the resulting role. It also holds the
 * caption, the property name and a default that equals the ASSIGNED role's value.
 */
package com.welvitro.ccollab.datamodel.customfields;

import com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole;

public class ModifyRoleManager {

  public final static String MODIFY_ROLE = "Allowed to Modify";
  public final static String MODIFY_ROLE_CAPTION = "Allowed to Modify";
  public final static String MODIFY_ROLE_PROPERTY_NAME = "ModifyRole";
  public final static int MODIFY_ROLE_DEFAULT_VALUE = CustomFieldModifyRole.ASSIGNED.getValue();

  private CustomFieldModifyRole modifyRole;

  public ModifyRoleManager(int modifyRoleValue) {
    modifyRole = CustomFieldModifyRole.getModifyRoleByValue(modifyRoleValue);
  }

  public CustomFieldModifyRole getModifyRole() {
    return modifyRole;
  }
}

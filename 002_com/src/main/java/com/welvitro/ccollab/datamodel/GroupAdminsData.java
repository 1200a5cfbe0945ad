/*
 * Stores one row that makes a user an administrator of a group, as a pair of ids that initialize
 * copies from the group and user objects.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class GroupAdminsData extends DataObjectBase<GroupAdmins, GroupAdminsData> {
  public static final String FIELD_GROUP_ID = "groupId";
  public static final String FIELD_ADMIN_USER_ID = "adminUserId";

  public Integer groupId = 0;
  public Integer adminUserId = 0;

  /**
   * Registers each id as an indexed foreign key, to group rows and user rows respectively, under
   * the FIELD_ constants as names.
   */
  @Override
  public void getValidators(Map<String, DataValidator> validators) {
    super.getValidators(validators);
    validators.put(FIELD_GROUP_ID, DataValidator.getIndexedId().setForeignKey(GroupDescriptionData.class, false).setSince(605));
    validators.put(FIELD_ADMIN_USER_ID, DataValidator.getIndexedId().setForeignKey(UserData.class, false).setSince(605));
  }

  public GroupAdminsData() {
  }

  void initialize(GroupDescription parent, User groupAdmin) {
    this.groupId = parent.getId();
    this.adminUserId = groupAdmin.getId();
  }

}

/*
 * Stores one direct parent and child edge between two groups as a pair of group ids, each an
 * indexed foreign key to group rows; the default 0 values stay until initialize is called.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class GroupGroupsData extends DataObjectBase<GroupGroups, GroupGroupsData> {
  public static final String FIELD_PARENT_ID = "parentId";
  public static final String FIELD_CHILD_ID = "childId";

  public Integer parentId = 0;
  public Integer childId = 0;

  @Override
  public void getValidators(Map<String, DataValidator> validators) {
    super.getValidators(validators);
    validators.put(FIELD_PARENT_ID, DataValidator.getIndexedId().setForeignKey(GroupDescriptionData.class, false).setSince(518));
    validators.put(FIELD_CHILD_ID, DataValidator.getIndexedId().setForeignKey(GroupDescriptionData.class, false).setSince(518));
  }

  public GroupGroupsData() {
  }

  /**
   * Takes the parent first, so swapping the arguments reverses the edge.
   */
  void initialize(GroupDescription parent, GroupDescription child) {
    this.parentId = parent.getId();
    this.childId = child.getId();
  }
}

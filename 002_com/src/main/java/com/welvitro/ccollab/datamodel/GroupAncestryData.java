/*
 * Stores one ancestor and descendant pair of group ids; deleting a group removes the row whose
 * ancestor and descendant are both that group.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class GroupAncestryData extends DataObjectBase<GroupAncestry, GroupAncestryData> {
  public static final String FIELD_ANCESTOR_ID = "ancestorId";
  public static final String FIELD_DESCENDANT_ID = "descendantId";

  public Integer ancestorId = 0;
  public Integer descendantId = 0;

  /**
   * Both ids are indexed foreign keys to group rows.
   */
  @Override
  public void getValidators(Map<String, DataValidator> validators) {
    super.getValidators(validators);
    validators.put(FIELD_ANCESTOR_ID, DataValidator.getIndexedId().setForeignKey(GroupDescriptionData.class, false).setSince(518));
    validators.put(FIELD_DESCENDANT_ID, DataValidator.getIndexedId().setForeignKey(GroupDescriptionData.class, false).setSince(518));

  }

  public GroupAncestryData() {
  }
}

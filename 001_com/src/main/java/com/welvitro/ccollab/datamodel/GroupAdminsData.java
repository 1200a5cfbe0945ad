/*
 * Links one user as an administrator of one group. groupId refers to GroupDescriptionData and
 * adminUserId refers to UserData, and both are indexed foreign-key ids registered with
 * setSince(605). The FIELD_ constants are the validator map keys, and initialize copies both ids
 * from the given group and user.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

public class GroupAdminsData extends DataObjectBase<GroupAdmins, GroupAdminsData>
{
    public static final String FIELD_GROUP_ID = "groupId";
    public static final String FIELD_ADMIN_USER_ID = "adminUserId";

    public Integer groupId = 0;
    public Integer adminUserId = 0;

    @Override
    public void getValidators(Map<String, DataValidator> result)
    {
        super.getValidators(result);
        result.put(FIELD_GROUP_ID, DataValidator.getIndexedId().setForeignKey(GroupDescriptionData.class, false).setSince(605));
        result.put(FIELD_ADMIN_USER_ID, DataValidator.getIndexedId().setForeignKey(UserData.class, false).setSince(605));
    }

    void initialize(final GroupDescription parent, final User groupAdmin)
    {
        groupId = parent.getId();
        adminUserId = groupAdmin.getId();
    }
}

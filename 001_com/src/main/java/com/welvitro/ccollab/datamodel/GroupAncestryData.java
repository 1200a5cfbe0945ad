/*
 * Records one ancestor–descendant pair between groups. Both ids are indexed foreign keys into
 * GroupDescriptionData registered with setSince(518), and the FIELD_ constants are their validator
 * map keys. No initialize method is defined here, so both ids stay 0 until assigned.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

public class GroupAncestryData extends DataObjectBase<GroupAncestry, GroupAncestryData>
{
    public static final String FIELD_ANCESTOR_ID = "ancestorId";
    public static final String FIELD_DESCENDANT_ID = "descendantId";

    public Integer ancestorId = 0;
    public Integer descendantId = 0;

    @Override
    public void getValidators(Map<String, DataValidator> result)
    {
        super.getValidators(result);
        result.put(FIELD_ANCESTOR_ID, DataValidator.getIndexedId().setForeignKey(GroupDescriptionData.class, false).setSince(518));
        result.put(FIELD_DESCENDANT_ID, DataValidator.getIndexedId().setForeignKey(GroupDescriptionData.class, false).setSince(518));

    }
}

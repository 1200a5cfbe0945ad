/*
 * Pairs an ancestor group id with a descendant group id and registers validators that treat both
 * as indexed ids referencing GroupDescriptionData.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class GroupAncestryData extends DataObjectBase
{
	public static final String FIELD_ANCESTOR_ID = "ancestorId";
    public static final String FIELD_DESCENDANT_ID = "descendantId";

    public Integer ancestorId = 0;
    public Integer descendantId = 0;

	public void getValidators(Map<String,DataValidator> validators)
	{
		// Runs first, so any base-class validator stored under the same key would be replaced by
		// the puts below.
		super.getValidators(validators);
		
		validators.put( GroupAncestryData.FIELD_ANCESTOR_ID , DataValidator.getIndexedId()
				.setForeignKey(GroupDescriptionData.class, false).setSince(518));
		validators.put( GroupAncestryData.FIELD_DESCENDANT_ID, DataValidator.getIndexedId()
				.setForeignKey(GroupDescriptionData.class, false).setSince(518));
	}
}

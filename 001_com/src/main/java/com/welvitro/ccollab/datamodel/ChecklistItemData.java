/*
 * Stores an item name and the id of its owning checklist, with validators for both.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

public class ChecklistItemData extends DataObjectBase <ChecklistItem, ChecklistItemData>
{
	public String itemName = "";
	public Integer checklistId = 0;

	public void initialize( String itemName, Integer checklistId )
	{
		this.itemName = itemName;
		this.checklistId = checklistId;
	}

	@Override
	public void getValidators( Map<String, DataValidator> validators )
	{
		super.getValidators( validators );
		validators.put( "itemName", new DataValidator( 1, 1024 ) );
		// checklistId is an indexed id declared as a foreign key to ChecklistData; itemName must
		// have 1 to 1024 characters.
		validators.put( "checklistId", DataValidator.getIndexedId().
				setForeignKey( ChecklistData.class, true ).setSince( 812 ) );
	}
}

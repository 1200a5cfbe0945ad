/*
 * Exposes a checklist item's name and its parent checklist, loading the Checklist through the
 * engine by the stored id on each call.
 */
package com.welvitro.ccollab.datamodel;

public class ChecklistItem extends EngineObjectBase<ChecklistItem, ChecklistItemData>
{

	public ChecklistItem( Engine engine, ChecklistItemData data )
	{
		super( engine, data );
	}

	public String getItemName()
	{
		return data.itemName;
	}

	public Checklist getChecklist()
	{
		return getEngine().loadEngineObjectById( Checklist.class, data.checklistId );
	}

	public Integer getChecklistId()
	{
		return data.checklistId;
	}

}

/*
 * Exposes a checklist item's name and finds its parent checklist by loading it through the engine
 * from the stored checklist id on each call.
 */
package com.welvitro.ccollab.datamodel;

public class ChecklistItem extends EngineObjectBase<ChecklistItem, ChecklistItemData> {
    public ChecklistItem(Engine engine, ChecklistItemData data) {
        super(engine, data);
    }

    public String getItemName() {
        return data.itemName;
    }

    public Checklist getChecklist() {
        return getEngine().loadEngineObjectById(Checklist.class, data.checklistId);
    }
}

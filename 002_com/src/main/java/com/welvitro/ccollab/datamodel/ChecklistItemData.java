/*
 * Stores a checklist item's name and the id of its checklist. Its validators require a name of 1
 * to 255 characters and an indexed id declared as a foreign key to checklist data.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

public class ChecklistItemData extends DataObjectBase<ChecklistItem, ChecklistItemData> {
    public String itemName = "";
    public Integer checklistId = 0;

    /**
     * Both arguments are assigned as given, so a null here replaces the empty-name or zero-id
     * default.
     */
    public void initialize(String itemName, Integer checklistId) {
        this.itemName = itemName;
        this.checklistId = checklistId;
    }

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        super.getValidators(validators);
        validators.put("itemName", new DataValidator(1, 255));
        validators.put("checklistId", DataValidator.getIndexedId().setForeignKey(ChecklistData.class, true).setSince(812));
    }
}

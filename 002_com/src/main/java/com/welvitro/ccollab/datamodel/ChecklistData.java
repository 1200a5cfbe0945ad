/*
 * Holds a checklist's title, description and enabled flag, and adds a validator for each field to
 * those the base class registers.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

public class ChecklistData extends DataObjectBase<Checklist, ChecklistData>
{
    public String title = "";
    public Character enabled = Engine.CHAR_Y;
    public String description = "";

    /**
     * Sets only title and description, leaving enabled at its default.
     */
    public void initialize(String title, String description)
    {
        this.title = title;
        this.description = description;
    }

    @Override
    public void getValidators(Map<String, DataValidator> out_validators)
    {
        // Base validators go in first, so the puts below replace any entry under the same key.
        super.getValidators(out_validators);
        out_validators.put("title", new DataValidator(1, 255).setSince(812));
        out_validators.put("description", new DataValidator(0, 255).setSince(812));
        out_validators.put("enabled", new DataValidator(1, 1).setSince(812));
    }
}

/*
 * Holds the stored fields of a review template; a new instance starts active, not default, and
 * tied to example role id 1, and initialize then requires a non-blank name.
 */
package com.welvitro.ccollab.datamodel;

import org.apache.commons.lang.StringUtils;

/**
 * Internal use only!
 */
class ReviewTemplateData extends
        DataObjectBase<ReviewTemplate, ReviewTemplateData> {

    public ReviewTemplateData() {
    }

    public void initialize(String name, String description) {
        // StringUtils.isBlank rejects null, empty and whitespace-only names such as "  ", so each
        // initialized template has readable text as its name.
        if (StringUtils.isBlank(name)) {
            throw new DataModelException("Review templates must have a name.");
        }

        this.name = name;
        this.description = description;
    }

    public String name = "";
    public String description = "";
    public Character active = Engine.CHAR_Y;
    public Character isDefault = Engine.CHAR_N;
    public Integer roleId = 1;  //by default the role id attached to a template = 1.
}

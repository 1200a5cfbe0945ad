package com.welvitro.ccollab.datamodel.remotesystem.jira.domain;

/**
 * Type of a field: "type" such as "string" or "array", "items" the element type of an array, and
 * "custom" the plugin key of a custom field.
 */
public class JiraFieldSchema {
    private String type;
    private String items;
    private String custom;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }
}

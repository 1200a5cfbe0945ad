/*
 * Lists five value kinds for a custom field, read through CustomFieldSettings.getCustomFieldType.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin;

public enum CustomFieldType {
    STRING,
    STRINGBIG,
    SELECTION,
    TREE_SELECTION,
    MULTI_SELECTION
}

/*
 * Declares nothing beyond the shared select properties, so unlike the single select it has no
 * default value.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

public interface AdminCustomFieldConfigMultiSelect extends AdminCustomFieldConfigSelectCommon {
}

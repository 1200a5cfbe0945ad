/*
 * Merges all five config variants into one type, so one object can carry the properties of any
 * variant. The getDefaultValue methods from the string and select branches share one signature.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

public interface AdminCustomFieldConfig extends AdminCustomFieldConfigString, AdminCustomFieldConfigStringBig, AdminCustomFieldConfigSelect, AdminCustomFieldConfigMultiSelect,
						AdminCustomFieldConfigTreeSelect {
}

/*
 * Single-select config: the shared select properties plus one string default value.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

public interface AdminCustomFieldConfigSelect extends AdminCustomFieldConfigSelectCommon {

	String getDefaultValue();

	void setDefaultValue(String defaultValue);
}

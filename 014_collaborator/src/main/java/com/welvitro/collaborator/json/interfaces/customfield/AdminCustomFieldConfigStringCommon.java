/*
 * Holds the properties shared by both string configs: a string default value and Integer minimum
 * and maximum lengths, on top of the inherited label.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

public interface AdminCustomFieldConfigStringCommon extends AdminCustomFieldConfigCommon {

	String getDefaultValue();

	void setDefaultValue(String defaultValue);

	Integer getMinLength();

	void setMinLength(Integer minLength);

	Integer getMaxLength();

	void setMaxLength(Integer maxLength);
}

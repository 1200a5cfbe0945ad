/*
 * Adds a validator text string to the shared string config properties.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

public interface AdminCustomFieldConfigString extends AdminCustomFieldConfigStringCommon {

	String getValidatorText();

	void setValidatorText(String validatorText);
}

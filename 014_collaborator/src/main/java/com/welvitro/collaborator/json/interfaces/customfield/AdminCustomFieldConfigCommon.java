/*
 * Root of the config hierarchy; every config variant inherits this string label.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

public interface AdminCustomFieldConfigCommon {

	String getLabel();

	void setLabel(String label);
}

/*
 * Holds the properties shared by the select, multi-select and tree-select configs: a list of
 * possible value strings and a string ordering option, on top of the inherited label.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

import java.util.List;

public interface AdminCustomFieldConfigSelectCommon extends AdminCustomFieldConfigCommon {

	List<String> getPossibleValues();

	void setPossibleValues(List<String> possibleValues);

	String getOrderingOption();

	void setOrderingOption(String orderingOption);
}

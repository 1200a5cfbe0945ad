/*
 * Wraps a list of AdminCustomField entries as its single customFields property.
 */
package com.welvitro.collaborator.json.interfaces.customfield.response;

import java.util.List;

public interface AdminCustomFieldsResponse {

	List<AdminCustomField> getCustomFields();

	void setCustomFields(List<AdminCustomField> customFields);
}

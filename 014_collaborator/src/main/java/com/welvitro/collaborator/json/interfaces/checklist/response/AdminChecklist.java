/*
 * Describes a checklist in a response: the base checklist properties, an Integer id, and the
 * attached custom fields. Unlike the id list in CreateAdminChecklistRequest, the custom fields
 * here are full AdminCustomField entries.
 */
package com.welvitro.collaborator.json.interfaces.checklist.response;

import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.checklist.AdminChecklistBase;
import com.welvitro.collaborator.json.interfaces.customfield.response.AdminCustomField;

import java.util.List;

public interface AdminChecklist extends AdminChecklistBase, HasId {

	List<AdminCustomField> getCustomFields();

	void setCustomFields(List<AdminCustomField> customFields);
}

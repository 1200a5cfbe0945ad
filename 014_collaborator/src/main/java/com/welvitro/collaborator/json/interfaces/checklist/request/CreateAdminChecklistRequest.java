/*
 * Adds Integer custom field ids to the base checklist properties, so a request points to custom
 * fields by id rather than by full object.
 */
package com.welvitro.collaborator.json.interfaces.checklist.request;

import com.welvitro.collaborator.json.interfaces.checklist.AdminChecklistBase;

import java.util.List;

public interface CreateAdminChecklistRequest extends AdminChecklistBase {

	List<Integer> getCustomFieldIds();

	void setCustomFieldIds(List<Integer> customFieldIds);
}

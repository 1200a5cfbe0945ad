/*
 * Wraps a list of AdminChecklist entries as its single checklists property.
 */
package com.welvitro.collaborator.json.interfaces.checklist.response;

import java.util.List;

public interface AdminChecklistsResponse {

	List<AdminChecklist> getChecklists();

	void setChecklists(List<AdminChecklist> checklists);
}

/*
 * Holds the checklist properties shared by requests and responses: title, description, an enabled
 * flag and a list of item strings, each as a getter and setter pair. The create request and the
 * AdminChecklist response both extend it.
 */
package com.welvitro.collaborator.json.interfaces.checklist;

import java.util.List;

public interface AdminChecklistBase {

	String getTitle();

	void setTitle(String title);

	String getDescription();

	void setDescription(String description);

	Boolean getEnabled();

	void setEnabled(Boolean enable);

	List<String> getChecklistItems();

	void setChecklistItems(List<String> checklistItems);
}

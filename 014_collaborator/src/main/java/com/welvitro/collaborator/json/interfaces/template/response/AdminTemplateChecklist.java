/*
 * Adds two Boolean flags, mandatory and default, to the AdminChecklist accessors for a checklist
 * attached to a template.
 */
package com.welvitro.collaborator.json.interfaces.template.response;

import com.welvitro.collaborator.json.interfaces.checklist.response.AdminChecklist;

public interface AdminTemplateChecklist extends AdminChecklist {

	Boolean isMandatory();

	void setMandatory(Boolean mandatory);

	Boolean isDefault();

	/**
	 * The parameter is named isDefault because default is a reserved word in Java.
	 */
	void setDefault(Boolean isDefault);
}

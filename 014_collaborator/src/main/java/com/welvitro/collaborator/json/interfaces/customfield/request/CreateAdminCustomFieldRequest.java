/*
 * Narrows the inherited config getter to the combined AdminCustomFieldConfig through a covariant
 * return, so a create request exposes the config properties of every variant.
 */
package com.welvitro.collaborator.json.interfaces.customfield.request;

import com.welvitro.collaborator.json.interfaces.customfield.AdminCustomFieldBase;
import com.welvitro.collaborator.json.interfaces.customfield.AdminCustomFieldConfig;

public interface CreateAdminCustomFieldRequest extends AdminCustomFieldBase {

	@Override
	AdminCustomFieldConfig getCustomFieldConfig();

	/**
	 * Overloads the base setter rather than overriding it, because the parameter type differs;
	 * implementations must provide both setters.
	 */
	void setCustomFieldConfig(AdminCustomFieldConfig customFieldConfig);
}

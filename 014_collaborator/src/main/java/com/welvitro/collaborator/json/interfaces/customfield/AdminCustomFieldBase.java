/*
 * Holds the custom field properties shared by requests and responses. All of them are strings
 * except a Boolean sub-phase flag and a config object. The config is typed here as the common
 * config. CreateAdminCustomFieldRequest narrows its getter to the combined AdminCustomFieldConfig,
 * while the AdminCustomField response keeps the common type.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

public interface AdminCustomFieldBase {

	String getType();

	void setType(String type);

	String getTitle();

	void setTitle(String title);

	String getDescription();

	void setDescription(String description);

	String getVisiblePhase();

	void setVisiblePhase(String visiblePhase);

	String getMandatoryPhase();

	void setMandatoryPhase(String mandatoryPhase);

	String getModifyRole();

	void setModifyRole(String modifyRole);

	Boolean isApplyToAllSubPhases();

	void setApplyToAllSubPhases(Boolean applyToAllSubPhases);

	AdminCustomFieldConfigCommon getCustomFieldConfig();

	void setCustomFieldConfig(AdminCustomFieldConfigCommon customFieldConfig);
}

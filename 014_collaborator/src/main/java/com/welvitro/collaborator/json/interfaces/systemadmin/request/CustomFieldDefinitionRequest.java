/*
 * Carries one custom field id together with a list of definition strings for that field, and both
 * can be read and set.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin.request;

import java.util.List;

public interface CustomFieldDefinitionRequest {

    Integer getCustomFieldId();

    void setCustomFieldId(Integer customFieldId);

    List<String> getCustomFieldDefinitions();

    void setCustomFieldDefinitions(List<String> customFieldDefinitions);
}

/*
 * Pairs a custom field title with a list of string values, so one field can hold several values.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin;

import java.util.List;

public interface CustomFieldSettingsTarget {

    String getCustomFieldTitle();

    void setCustomFieldTitle(String customFieldTitle);

    List<String> getCustomFieldValue();

    void setCustomFieldValue(List<String> customFieldValue);
}

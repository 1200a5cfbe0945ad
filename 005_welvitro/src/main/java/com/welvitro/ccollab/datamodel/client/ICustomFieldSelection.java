/*
 * Custom field chosen from the strings getItems lists, with a value from getDefaultValue as its
 * default.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;

/**
 * Single-choice custom field
 */
public interface ICustomFieldSelection extends ICustomField {
    List<String> getItems();

    String getDefaultValue();
}

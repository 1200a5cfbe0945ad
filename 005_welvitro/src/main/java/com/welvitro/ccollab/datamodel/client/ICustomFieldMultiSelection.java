/*
 * Custom field whose value may be several of the strings that getItems lists.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;

/**
 * Multi-choice custom field.
 */
public interface ICustomFieldMultiSelection extends ICustomField {
    List<String> getItems();
}

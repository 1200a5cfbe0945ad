/*
 * Holds custom field values for some object: values are read and set as string sets per field, and
 * listeners are registered per field.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;

import java.util.HashSet;

public interface ICustomFieldTarget {
    String getDebugName();

    HashSet<String> getCustomFieldValue(ICustomField cf);

    void addCustomFieldListener(ICustomField cf, ICustomFieldListener l);
    void removeCustomFieldListener(ICustomField cf, ICustomFieldListener l);

    void setCustomFieldValue(ICustomField cf, HashSet<String> values);
}

package com.welvitro.ccollab.datamodel.client;

import java.util.Set;

/**
 * Supports custom field container functionality
 */
public interface ICustomFieldTarget {
    /**
     * @return readable presentation of this object, for logging and debugging only
     */
    String getDebugName();

    /**
     * @return set of string values of the given custom field
     */
    Set<String> getCustomFieldValue(ICustomField field);

    /**
     * Registration is per field, so a listener watching several fields is added once for each.
     */
    void addCustomFieldListener(ICustomField field, ICustomFieldListener listener);

    void removeCustomFieldListener(ICustomField field, ICustomFieldListener listener);
}

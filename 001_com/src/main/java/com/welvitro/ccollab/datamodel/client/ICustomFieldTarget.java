/*
 * Gives any object that carries custom fields one way to read, set and watch their values. Each
 * field maps to a set of strings, so multi-value fields fit the same shape.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;

import java.util.HashMap;
import java.util.HashSet;

public interface ICustomFieldTarget {
  String getDebugName();

  HashSet<String> getCustomFieldValue(ICustomField customField);

  /**
   * The map keys are strings, not ICustomField objects.
   */
  HashMap<String, HashSet<String>> getCustomFieldValues();

  void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener);

  void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener);

  void setCustomFieldValue(ICustomField customField, HashSet<String> value);
}

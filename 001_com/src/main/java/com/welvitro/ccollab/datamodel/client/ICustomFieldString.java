/*
 * Describes a single-line text custom field with a default value, length bounds and a regex
 * validator.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.regex.Pattern;

public interface ICustomFieldString extends ICustomField {
  String getDefaultValue();

  int getMinimumLength();

  int getMaximumLength();

  Pattern getValidator();
}

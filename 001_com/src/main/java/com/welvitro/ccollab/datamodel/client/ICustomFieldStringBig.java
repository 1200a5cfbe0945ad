/*
 * Describes a large text custom field with a default value and length bounds, but no validator
 * pattern.
 */
package com.welvitro.ccollab.datamodel.client;

public interface ICustomFieldStringBig extends ICustomField {

  String getDefaultValue();

  int getMinimumLength();

  int getMaximumLength();

}

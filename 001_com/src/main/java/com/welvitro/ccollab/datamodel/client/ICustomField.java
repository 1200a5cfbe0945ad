package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldType;

import java.util.HashSet;
import java.util.Set;

public interface ICustomField {
  /**
   * Returns the title of the Custom Field suitable for display
   */
  String getTitle();

  /**
   * Sets the title of the Custom Field
   */
  void setTitle(String title);

  /**
   * Returns additional formatting information about the field
   */
  String getDescription();

  String getDisplayDescription();

  HashSet<Phase> getVisiblePhases();

  HashSet<Phase> getMandatoryPhases();

  /**
   * These Boolean flags are boxed, so null is possible and must be checked before unboxing.
   */
  Boolean isAnyPhaseMandatory();

  Boolean isAllowInspectionReworkMoving();

  Boolean isRequired();

  DMCustomFieldType getType();

  CustomFieldModifyRole getModifyRole();

  /**
   * @param values string values to validate
   * @return an error message or null if values are valid
   */
  String getErrorMessage(Set<String> values, boolean allowedUserRoles, boolean required);

  <T> T accept(ICustomFieldVisitor<T> visitor);

  /**
   * Has one overload per field subtype. A new subtype needs an overload here and in every visitor.
   */
  interface ICustomFieldVisitor<T> {
    T visit(ICustomFieldString field);


    T visit(ICustomFieldStringBig field);


    T visit(ICustomFieldSelection field);


    T visit(ICustomFieldTreeSelection field);


    T visit(ICustomFieldMultiSelection field);
  }
}

package com.welvitro.ccollab.datamodel.client;

import java.util.ArrayList;

/**
 * Unlike ICustomFieldSelection, this interface declares no getDefaultValue.
 */
public interface ICustomFieldMultiSelection extends ICustomField {
  ArrayList<String> getItems();

  /**
   * Called if some items were deleted from defect items.
   * In this case that item can leave in some custom fields. So the result is that the custom fields leave with not existing items
   * and old values.
   * <p/>
   * We need remove all old values and set the first default one after that we have to replace in the all custom fields old not existing values.
   * <p/>
   */
  void resetItems();

  /**
   * Pairs with resetItems, whose note describes values left behind after items were deleted.
   */
  ArrayList<String> getInvalidItems();
}

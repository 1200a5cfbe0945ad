package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;

/**
 * A plain drop-down item: the value sent back, the text shown and an optional help text.
 */
public class DropDownItem implements IDropDownItem {

  private final String value;
  private final String displayName;
  private final String helpText;

  public DropDownItem(String value, String displayName) {
    this(value, displayName, null);
  }

  public DropDownItem(String value, String displayName, String helpText) {
    this.value = value;
    this.displayName = displayName;
    this.helpText = helpText;
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  @Override
  public String getHelpText() {
    return helpText;
  }
}

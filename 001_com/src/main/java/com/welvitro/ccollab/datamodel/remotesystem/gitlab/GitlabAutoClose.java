/*
 * Lists the GitLab auto-close choices as a drop-down enum whose display text is also its JSON
 * form. getValue writes that text, and forValue maps it back through a static map filled from each
 * constant's display name, so a round trip returns the same constant.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

import java.util.HashMap;
import java.util.Map;

/**
 * GitLab specific Auto Close options
 */
public enum GitlabAutoClose implements IDropDownItem {
  IGNORE("Do nothing"),
  CLOSE("Close Merge Request");

  private String value;

  GitlabAutoClose(String value) {
    this.value = value;
  }

  @Override
  @JsonValue
  public String getValue() {
    return this.value;
  }

  @Override
  public String getDisplayName() {
    return this.value;
  }

  @Override
  public String getHelpText() {
    return null;
  }

  @JsonCreator
  public static GitlabAutoClose forValue(String value) {
    // Returns null for any text that is not exactly one of the display strings, including a
    // difference in case.
    return names.get(value);
  }

  @Override
  public String toString() {
    return getValue();
  }

  private static Map<String, GitlabAutoClose> names =
      new HashMap<String, GitlabAutoClose>(2);


  static {
    names.put(IGNORE.getDisplayName(), IGNORE);
    names.put(CLOSE.getDisplayName(), CLOSE);
  }

  public boolean isClose() {
    return this.equals(CLOSE);
  }
}

/*
 * Lists the GitLab auto-merge choices for a drop-down; each constant's text is both its display
 * name and its JSON value, and forValue reverses it through a static map keyed by that text. The
 * predicates tell callers whether to merge, delete the source branch or close.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

import java.util.HashMap;
import java.util.Map;

/**
 * GitLab specific Auto Merge options
 */
public enum GitlabAutoMerge implements IDropDownItem {
  IGNORE("Do nothing"),
  MERGE("Merge the Merge Request"),
  MERGE_DELETE_BRANCH("Merge the Merge Request and Delete Source Branch"),
  CLOSE("Close Merge Request");

  private String value;

  GitlabAutoMerge(String value) {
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
  public static GitlabAutoMerge forValue(String value) {
    // Unknown or differently cased text yields null.
    return names.get(value);
  }

  @Override
  public String toString() {
    return getValue();
  }

  private static Map<String, GitlabAutoMerge> names =
      new HashMap<String, GitlabAutoMerge>(4);


  static {
    names.put(IGNORE.getDisplayName(), IGNORE);
    names.put(MERGE.getDisplayName(), MERGE);
    names.put(MERGE_DELETE_BRANCH.getDisplayName(), MERGE_DELETE_BRANCH);
    names.put(CLOSE.getDisplayName(), CLOSE);
  }

  public boolean isMerge() {
    // True for both merge variants; CLOSE and IGNORE are not merges.
    return this.equals(MERGE) || this.equals(MERGE_DELETE_BRANCH);
  }

  public boolean isClose() {
    return this.equals(CLOSE);
  }

  public boolean deleteBranchNeeded() {
    // True only for MERGE_DELETE_BRANCH, for which isMerge is also true, so deletion always comes
    // with a merge.
    return this.equals(MERGE_DELETE_BRANCH);
  }
}

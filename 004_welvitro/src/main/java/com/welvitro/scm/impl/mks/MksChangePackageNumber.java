/*
 * Holds a change package number of the form container:relative, validating and parsing both
 * integers once so that comparisons are numeric while toString returns the text as given.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.util.CompareUtils;

import java.text.MessageFormat;

import org.apache.commons.lang.Validate;

public class MksChangePackageNumber implements Comparable<MksChangePackageNumber> {

  private static final String CHANGE_PACKAGE_IS_NOT_VALID = "\"{0}\" is not a valid change package";
  private static final String CHANGE_PACKAGE_MUST_NOT_BE_NULL = "Change package must not be null";

  private final String id;
  private final int containerId;
  private final int relativeId;

  public MksChangePackageNumber(String id) {
    Validate.notNull(id, CHANGE_PACKAGE_MUST_NOT_BE_NULL);
    // Example: "12:345" gives container 12 and relative 345; "12" or "1:2:3" fails the two-part
    // check and "a:1" fails parsing, both with IllegalArgumentException.
    String[] parts = id.split(":");
    Validate.isTrue(parts.length == 2, MessageFormat.format(CHANGE_PACKAGE_IS_NOT_VALID, id));
    try {
      containerId = Integer.parseInt(parts[0]);
      relativeId = Integer.parseInt(parts[1]);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(MessageFormat.format(CHANGE_PACKAGE_IS_NOT_VALID, id));
    }
    this.id = id;
  }

  @Override
  public String toString() {
    return id;
  }

  @Override
  public int compareTo(MksChangePackageNumber n) {
    // The container number decides first; the relative number breaks ties.
    int compare = CompareUtils.compare(containerId, n.containerId);
    if (compare == 0) {
      compare = CompareUtils.compare(relativeId, n.relativeId);
    }
    return compare;
  }

}

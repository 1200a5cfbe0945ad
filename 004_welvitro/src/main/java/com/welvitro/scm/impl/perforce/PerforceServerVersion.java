/*
 * Parses and holds a Perforce server version as release year, release number and build number.
 * parse finds the first version-like match in free text and passes its captured groups to the
 * constructor, which widens two-digit years to the 1900s. Equality, hashing and ordering all use
 * the three fields, compared in the order year, release, build.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.annotations.Immutable;
import com.welvitro.annotations.ThreadSafe;
import com.welvitro.util.NumberUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents a version of the Perforce server.
 */
@Immutable
@ThreadSafe
final class PerforceServerVersion implements Comparable<PerforceServerVersion> {
  /**
   * Returns null when no version-like text is found. The build group is optional, and each group
   * is parsed with 0 as its fallback. For example, "2015.1/1171507" yields year 2015, release 1
   * and build 1171507, and "99.2" yields year 99, which the constructor turns into 1999.
   */
  public static PerforceServerVersion parse(String version) {
    final Matcher matcher = PATTERN_VERSION_STRING.matcher(version);
    if (!matcher.find())
      return null;
    final int year = NumberUtils.parseInteger(matcher.group(1), 0);
    final int releaseNumber = NumberUtils.parseInteger(matcher.group(2), 0);
    final int buildNumber = NumberUtils.parseInteger(matcher.group(3), 0);
    return new PerforceServerVersion(year, releaseNumber, buildNumber);
  }

  /**
   * Accepts a four-digit year starting with 1 or 2 whose second digit is 0, 1 or 9, or a two-digit
   * year starting with 9. It then needs a single-digit release that ends at a word boundary, so
   * "2015.10" does not match at that position. An optional ".BETA" and an optional "/build" suffix
   * may follow.
   */
  private final static Pattern PATTERN_VERSION_STRING = Pattern.compile("\\b([12][019]\\d\\d|9\\d)\\.(\\d)\\b(?:\\.BETA)?(?:/(\\d+))?");

  private final int releaseYear;
  private final int releaseNumber;
  private final int buildNumber;

  public PerforceServerVersion(int releaseYear, int releaseNumber, int buildNumber) {
    // Any value below 100 gets 1900 added, so 99 becomes 1999 and 0 becomes 1900.
    if (releaseYear < 100) {
      // Adjust the value to reflect that we are talking about 20th century
      releaseYear += 1900;
    }

    this.releaseYear = releaseYear;
    this.releaseNumber = releaseNumber;
    this.buildNumber = buildNumber;
  }

  public int getReleaseYear() {
    return releaseYear;
  }

  public int getReleaseNumber() {
    return releaseNumber;
  }

  public int getBuildNumber() {
    return buildNumber;
  }

  @Override
  public String toString() {
    // A build of 0 or less is left out, giving "1999.2" rather than "1999.2/0".
    if (buildNumber > 0)
      return releaseYear + "." + releaseNumber + "/" + buildNumber;
    else
      return releaseYear + "." + releaseNumber;
  }

  @Override
  public boolean equals(Object x) {
    if (!(x instanceof PerforceServerVersion))
      return false;
    PerforceServerVersion v = (PerforceServerVersion)x;
    return getReleaseYear() == v.getReleaseYear() &&
           getReleaseNumber() == v.getReleaseNumber() &&
           getBuildNumber() == v.getBuildNumber();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder().append(getReleaseYear()).append(getReleaseNumber()).append(getBuildNumber()).toHashCode();
  }

  @Override
  public int compareTo(PerforceServerVersion x) {
    // Ordering is by year, then release, then build, so 2015.1/900 sorts before 2015.2/1.
    return new CompareToBuilder()
        .append(getReleaseYear(), x.getReleaseYear())
        .append(getReleaseNumber(), x.getReleaseNumber())
        .append(getBuildNumber(), x.getBuildNumber())
        .toComparison();
  }
}

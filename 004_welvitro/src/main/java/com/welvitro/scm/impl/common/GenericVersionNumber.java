/*
 * Holds a dotted version made of two or more integers, either given as an int array or parsed from
 * a string. Versions are ordered part by part, and a missing trailing part counts as zero. equals
 * and hashCode follow that same ordering, so 1.2 and 1.2.0 are equal and give the same hash. find
 * pulls the first dotted number out of free text.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.util.CompareUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class GenericVersionNumber implements Comparable<GenericVersionNumber>
{
  /**
   * The reluctant prefix stops at the first digit run that has a dot after it, and group 3 ends up
   * holding the last repeated numeric part. For "build 2011.1.5-rc", the match starts at 2011 and
   * ends after 5.
   */
  private static final Pattern VERSION_MATCHER =
          Pattern.compile(".*?(\\d+)(\\.(\\d+))+.*");

  private static final String NON_NUMERIC_PARTS_IN_VERSION_NUMBER = "Non-numeric parts in value ";
  private static final String VERSION_NUMBER_REQUIRES_AT_LEAST_2_INTEGER_PARTS =
          "Value requires at least 2 integer parts";

  protected final int[] parts;
  protected final String version;

  public GenericVersionNumber(String version)
  {
    this(getParts(version));
  }

  public GenericVersionNumber(int[] parts)
  {
    // Validate.isTrue throws IllegalArgumentException for null or for fewer than two parts, and
    // find relies on that exception type. The array given here is stored as is, so a later change
    // to it also changes this version.
    Validate.isTrue(parts != null && parts.length > 1, VERSION_NUMBER_REQUIRES_AT_LEAST_2_INTEGER_PARTS);
    this.parts = parts;
    // The text form is rebuilt from the ints, so "01.2" is shown as "1.2".
    this.version = fromParts(parts);
  }

  protected static String fromParts(int[] parts)
  {
    StringBuilder sb = new StringBuilder();
    for (int part : parts)
    {
      if (sb.length() > 0)
        sb.append('.');

      sb.append(part);
    }

    return sb.toString();
  }

  protected static int[] getParts(String revision)
  {
    Validate.isTrue(StringUtils.isNotEmpty(revision),
        VERSION_NUMBER_REQUIRES_AT_LEAST_2_INTEGER_PARTS);
    // Adjacent separators are treated as one and edge dots are dropped, so "1..2." yields [1, 2].
    String[] tokens = StringUtils.split(revision, '.');
    Validate.isTrue(tokens != null && tokens.length > 1,
        VERSION_NUMBER_REQUIRES_AT_LEAST_2_INTEGER_PARTS + ": " + revision);

    int[] parts = new int[tokens.length];
    try
    {
      int i = 0;
      // A signed token such as "-2" parses, but letters or a value beyond int range raise
      // NumberFormatException, which is rethrown as IllegalArgumentException naming the whole
      // input.
      for (String token : tokens)
        parts[i++] = Integer.parseInt(token);
    }
    catch (NumberFormatException e)
    {
      throw new IllegalArgumentException(NON_NUMERIC_PARTS_IN_VERSION_NUMBER + revision);
    }

    return parts;
  }

  @Override
  public String toString()
  {
    return version;
  }

  public int getOrdinal()
  {
    return parts[parts.length - 1];
  }

  @Override
  public int hashCode()
  {
    // Trailing zeros are skipped so that 1.2 and 1.2.0, which compareTo treats as equal, also hash
    // alike.
    int lastSignificant = parts.length - 1;
    while (lastSignificant >= 0 && parts[lastSignificant] == 0)
      lastSignificant--;

    HashCodeBuilder hb = new HashCodeBuilder();
    for (int i = 0; i <= lastSignificant; i++)
      hb.append(parts[i]);
    return hb.toHashCode();
  }

  @Override
  public boolean equals(Object o)
  {
    return (o instanceof GenericVersionNumber && ((GenericVersionNumber)o).compareTo(this) == 0);
  }

  @Override
  public int compareTo(GenericVersionNumber o)
  {
    if (o == this)
      return 0;

    // 1.2.3 vs. 1.2.3.4 vs. 1.2.4; missing parts count as zero
    for (int i = 0; ; i++)
    {
      int left;
      if (i < parts.length)
        left = parts[i];
      else if (i < o.parts.length)
        left = 0;
      else
        return 0;

      int right = i < o.parts.length ? o.parts[i] : 0;
      if (left != right)
        return CompareUtils.compare(left, right);
    }
  }

  // finds a dotted numeric version number, e.g. "2011.1", within the given string
  public static GenericVersionNumber find(String s)
  {
    if (StringUtils.isNotEmpty(s))
    {
      Matcher m = VERSION_MATCHER.matcher(s);
      if (m.matches())
      {
        // The substring runs from the first digit run to the end of the last numeric group, so any
        // surrounding text is cut away.
        String fullMatch = s.substring(m.start(1), m.end(m.groupCount()));
        try
        {
          // Parsing can still fail, for example on "99999999999.1", which overflows int; null is
          // then returned.
          return new GenericVersionNumber(fullMatch);
        }
        catch (IllegalArgumentException e)
        {
          /* the string is not a valid GenericVersionNumber */
        }
      }
    }

    return null;
  }
}

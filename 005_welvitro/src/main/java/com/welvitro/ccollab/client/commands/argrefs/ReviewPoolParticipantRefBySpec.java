package com.welvitro.ccollab.client.commands.argrefs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.ConversionException;

/**
 * Review pool participant given on the command line as "system-role-name=group-guid".
 */
public class ReviewPoolParticipantRefBySpec implements IReviewPoolParticipantRef {
  private ReviewPoolParticipantRefBySpec(String roleSystemName, String reviewPoolGuid) {
    this.roleSystemName = roleSystemName;
    this.reviewPoolGuid = reviewPoolGuid;
  }

  @Override
  public String getRoleSystemName() {
    return roleSystemName;
  }

  @Override
  public String getReviewPoolGuid() {
    return reviewPoolGuid;
  }

  public static ReviewPoolParticipantRefBySpec create(String spec) throws ConversionException {
    Matcher m = SPEC.matcher(spec);
    if (!m.matches()) throw new ConversionException("Could not parse review pool assignment.  Expected 'system-role-name=group-guid'");
    return new ReviewPoolParticipantRefBySpec(m.group(1), m.group(2));
  }

  /**
   * Splits at the first '='; both the role system name and the group guid must be non-empty.
   */
  private static final Pattern SPEC = Pattern.compile("([^=]+)=(.+)", Pattern.DOTALL);

  private final String roleSystemName;
  private final String reviewPoolGuid;
}

/*
 * Turns an access setting into a ReviewAccess by matching the four keyword names
 * case-insensitively, then falling back to a boolean reading of the text.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.converters.BooleanConverter;

public class ReviewAccessRefBySpec implements IReviewAccessRef {

  public ReviewAccessRefBySpec(String spec) {
    this.spec = spec;
  }

  @Override
  public ReviewAccess getReviewAccess() throws CollabClientInvalidInputException {
    if ("anyone".equalsIgnoreCase(spec)) {
      return ReviewAccess.ANYONE;
    }
    else if ("group".equalsIgnoreCase(spec)) {
      return ReviewAccess.GROUP;
    }
    else if ("participants".equalsIgnoreCase(spec)) {
      return ReviewAccess.PARTICIPANTS;
    }
    else if ("group-and-participants".equalsIgnoreCase(spec)) {
      return ReviewAccess.GROUP_PARTICIPANTS;
    }
    else {
      try {
        // Keywords are checked first, so only other text reaches the converter. For example,
        // 'true' yields PARTICIPANTS and 'false' yields ANYONE. Anything that gives a non-Boolean
        // result or throws ConversionException falls through to the error below.
        Object o = (new BooleanConverter(null)).convert(Boolean.class, spec);
        // boolean: true means only participants may view this review,
        // false means anyone may view this review
        if (o instanceof Boolean) {
          if ((Boolean) o)
            return ReviewAccess.PARTICIPANTS;
          else
            return ReviewAccess.ANYONE;
        }
      }
      catch (ConversionException ce) {
        // throw exception
      }
      // Reached for any spec that is neither a keyword nor a boolean, such as 'everyone'.
      throw new CollabClientInvalidInputException("Invalid review access specification: '" + spec + "'");
    }

  }

  /**
   * Lists only the keyword forms for help text, although boolean forms are accepted too.
   */
  public static final String REVIEW_ACCESS_DESCRIPTION = "anyone/group/participants/group-and-participants";
  private final String spec;
}

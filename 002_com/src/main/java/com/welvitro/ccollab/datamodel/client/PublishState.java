/*
 * Enumerates publish states, each tied to a four-character code, with lookup by code and visitor
 * double-dispatch. Codes that are not recognised fall back to SENT.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.welvitro.convert.ConvertDefault;

import java.util.EnumSet;
import java.util.logging.Logger;

public enum PublishState {

  @ConvertDefault
  SENT("sent") {
    public <T> T accept(IPublishStateVisitor<T> visitor) {
      return visitor.visitSent();
    }
  },

  REDACTED("rdct") {
    public <T> T accept(IPublishStateVisitor<T> visitor) {
      return visitor.visitRedacted();
    }
  };

  private final String code;
  private static final Logger LOG = Logger.getLogger(PublishState.class.getName());

  /**
   * uniqueIndex throws on a repeated code, so every constant needs a distinct code.
   */
  private static ImmutableMap<String, PublishState> fromCodeMap = Maps.uniqueIndex(
      EnumSet.allOf(PublishState.class), new Function<PublishState, String>() {
        public String apply(PublishState from) {
          return from.getCode();
        }
      });

  PublishState(String code) {
    // Every constant's code must be exactly four characters. A wrong length throws while the
    // constants are created, which makes class initialization fail.
    if (code.length() != 4) {
      throw new IllegalArgumentException("PublishState code must be exactly 4 characters, was: '" + code + "'");
    }
    this.code = code;
  }

  public static PublishState fromCode(String code) {
    // A code with no match, including null since ImmutableMap.get returns null for it, is logged
    // at info level and mapped to SENT instead of failing.
    PublishState result = fromCodeMap.get(code);
    if (result != null) {
      return result;
    } else {
      LOG.info("Using SENT for unrecognized PublishState: " + code);
      return SENT;
    }
  }

  public String getCode() {
    return code;
  }

  public abstract <T> T accept(IPublishStateVisitor<T> visitor);

  public interface IPublishStateVisitor<T> {
    T visitSent();

    T visitRedacted();
  }

}

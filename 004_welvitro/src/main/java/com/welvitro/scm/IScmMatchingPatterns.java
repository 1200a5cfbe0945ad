/*
 * Exposes five compiled regular expressions, getPatternA through getPatternE.
 */
package com.welvitro.scm;

import java.util.regex.Pattern;

public interface IScmMatchingPatterns {
  public Pattern getPatternA();

  public Pattern getPatternB();

  public Pattern getPatternC();

  public Pattern getPatternD();

  public Pattern getPatternE();
}

/*
 * Named, switchable highlighting rule backed by a compiled java.util.regex.Pattern.
 */
package com.welvitro.highlighting;

import java.util.regex.Pattern;

public interface ILexemePattern {
    String getTitle();

    String getDescription();

    boolean isEnabled();

    Pattern getRegExPattern();
}

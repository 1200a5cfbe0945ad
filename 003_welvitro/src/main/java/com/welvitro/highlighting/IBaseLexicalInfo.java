/*
 * Read-only lexical description of a language: case sensitivity, keywords plus extra keyword
 * characters, regex pattern lists per lexeme kind, and a nested description for embedded code.
 */
package com.welvitro.highlighting;

import java.util.List;

public interface IBaseLexicalInfo {
    boolean isCaseSensitive();

    List<ILexemePattern> getCommentPatterns();

    List<ILexemePattern> getConstantPatterns();

    List<ILexemePattern> getFunctionalPatterns();

    List<ILexemePattern> getInnerPatterns();

    IBaseLexicalInfo getInnerLexicalInfo();

    List<String> getKeywords();

    String getExtraKeywordChars();

    List<ILexemePattern> getKeywordPatterns();

    List<ILexemePattern> getStringPatterns();
}

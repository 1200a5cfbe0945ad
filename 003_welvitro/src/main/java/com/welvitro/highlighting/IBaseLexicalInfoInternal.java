/*
 * Six getters, one per pattern kind, give a schema's own pattern lists; there is no keyword
 * getter, and the interface does not extend IBaseLexicalInfo.
 */
package com.welvitro.highlighting;

import java.util.List;

public interface IBaseLexicalInfoInternal {
    List<ILexemePattern> getOwnCommentPatterns();

    List<ILexemePattern> getOwnConstantPatterns();

    List<ILexemePattern> getOwnFunctionalPatterns();

    List<ILexemePattern> getOwnInnerPatterns();

    List<ILexemePattern> getOwnKeywordPatterns();

    List<ILexemePattern> getOwnStringPatterns();
}

/*
 * Named language schema: lexical info plus key, title, description, file extensions, and links to
 * parent and inner schemas.
 */
package com.welvitro.highlighting;

import java.util.List;

public interface IHighlightingSchema extends IBaseLexicalInfo {
    String getKey();

    String getTitle();

    String getDescription();

    List<String> getExtensions();

    IHighlightingSchema getParentSchema();

    IHighlightingSchema getInnerSchema();
}

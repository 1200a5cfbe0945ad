package com.welvitro.html;

import java.io.IOException;

/**
 * Something that prints itself as HTML.
 */
public interface IHtmlObject
{
    void emit(HtmlWriter out) throws IOException;
}

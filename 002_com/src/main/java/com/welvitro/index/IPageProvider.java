/*
 * Supplies a page count and each page's text rects; callers here number pages from 1.
 */
package com.welvitro.index;

import com.welvitro.ccollab.binary.BinaryFileConversionException;

import java.io.IOException;

public interface IPageProvider {
    public int numPages();
    public TextRectArray loadPage(int pagenum) throws BinaryFileConversionException, IOException;
}

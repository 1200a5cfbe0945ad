package com.welvitro.index;

import com.welvitro.ccollab.binary.BinaryFileConversionException;

import java.io.IOException;

/**
 * Loads one page at a time, but doc page numbers start counting at 1.
 */
public interface IPageProvider {
  // Pay attention that method can throw exception, also same exception thrown from init()
  TextRectArray loadPage(int pageNum) throws BinaryFileConversionException, IOException;
}

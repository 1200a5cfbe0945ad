package com.welvitro.ccollab.binary;

/**
 * Base for converters that use one-based page numbers, with a shared range check against the page
 * count.
 */
public abstract class AbstractBinaryFileConverter implements IBinaryFileConverter {
  /**
   * Checks to see if the page requested is in the correct range.
   *
   * @param page the page number (based on 1, not 0)
   * @throws IndexOutOfBoundsException if the page is less than 1 or more than the number of pages in this doc.
   * @throws BinaryFileConversionException if there is a problem getting the page count of the document.
   */
  protected void checkRange(final int page) throws BinaryFileConversionException {
    // Valid pages run from 1 to the page count inclusive. A document with zero pages rejects every
    // page number.
    if((page < 1) || (page > getPageCount())) {
      throw new IndexOutOfBoundsException("Page number must be between 1 and " + getPageCount() + " inclusive.");
    }
  }
}

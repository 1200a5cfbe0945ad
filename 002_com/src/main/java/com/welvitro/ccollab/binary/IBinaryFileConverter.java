package com.welvitro.ccollab.binary;

import java.io.Closeable;

/**
 * Interface for an instance that takes binary input and converts it into a rendered form.
 * These objects are not meant to be reused.  Once close is called, an instance can be discarded.
 */
public interface IBinaryFileConverter extends Closeable {
  /**
   * Return the number of pages in the file.
   * Make this method available so that the filemetrics can know how many pages a file has when it changes.
   *
   * @return the number of pages in the original file.
   * @throws BinaryFileConversionException if there was some problem parsing the file
   */
  int getPageCount() throws BinaryFileConversionException;

  /**
   * This should visit each page in order.
   *
   * @param visitor the visitor to give the data to
   * @param scale the scale we want
   * @throws BinaryFileConversionException if there's some sort of data error
   * @see com.welvitro.ccollab.binary.IBinaryFileConverter#visitPage(com.welvitro.ccollab.binary.IBinaryFileVisitor, int,
   *      ZoomScale)
   */
  void visitAllPages(IBinaryFileVisitor visitor, ZoomScale scale) throws BinaryFileConversionException;

  /**
   * Visit a page in a binary file after generating a text rect array and a
   * thumbnail image for it. The page will also include a thumbnail (if it could
   * be generated).
   *
   * @param visitor the visitor that will be called with the data on the page.
   * @param page the one-based page number
   * @param scale the scale
   * @throws BinaryFileConversionException if there's a problem in data format.
   * @throws IndexOutOfBoundsException if page is less than 1 or greater than the number of pages in the file
   */
  void visitPage(IBinaryFileVisitor visitor, int page, ZoomScale scale) throws BinaryFileConversionException, IndexOutOfBoundsException;
}

package com.welvitro.ccollab.binary;

import java.io.Closeable;

/**
 * An implementation of this class will interpret the data for a particular binary format and visit every page of a binary file to generate images.
 */
public interface IBinaryFileConverter extends Closeable
{
  /**
   * Page numbers run from 1 to this value. The count is 0 for an empty file.
   */
  int getPageCount();

  /**
   * Ends with visitEOF. The visitor's false return asks the converter to stop early.
   */
  void visitAllPages( IBinaryFileVisitor visitor, ZoomScale scale ) throws BinaryFileConversionException;

  void visitPage( IBinaryFileVisitor visitor, int page, ZoomScale scale ) throws BinaryFileConversionException, IndexOutOfBoundsException;
}

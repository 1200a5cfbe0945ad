package com.welvitro.ccollab.binary;

import java.io.IOException;

/**
 * super-simple binary file converter for files that are 0b long. it will not
 * create any pages when visited.
 */
public class EmptyBinaryFileConverter implements IBinaryFileConverter {
  /**
   * Always return 0.
   *
   * @see com.welvitro.ccollab.binary.IBinaryFileConverter#getPageCount()
   */
  @Override
  public int getPageCount() {
    // A zero-byte file has no pages.
    return 0;
  }

  /**
   * Signal that we're at the end of the file. Yep. That's all there is to this
   * guy.
   *
   * @see com.welvitro.ccollab.binary.IBinaryFileConverter#visitAllPages(com.welvitro.ccollab.binary.IBinaryFileVisitor,
   *      com.welvitro.ccollab.binary.ZoomScale)
   */
  @Override
  public void visitAllPages(final IBinaryFileVisitor visitor, final ZoomScale scale) throws BinaryFileConversionException {
    // The visitor still receives EOF, so it can finish its work even though no page was visited.
    visitor.visitEOF();
  }

  /**
   * An empty file has no pages, so every page number is out of range.
   *
   * @see com.welvitro.ccollab.binary.IBinaryFileConverter#visitPage(IBinaryFileVisitor, int, ZoomScale)
   */
  @Override
  public void visitPage(final IBinaryFileVisitor visitor, final int page, final ZoomScale scale) throws BinaryFileConversionException,
      IndexOutOfBoundsException {
    // With a page count of 0, no page number is in range.
    throw new IndexOutOfBoundsException("Empty file has no pages.");
  }

  /**
   * This converter holds no resources, so there is nothing to release.
   */
  @Override public void close() throws IOException {}
}

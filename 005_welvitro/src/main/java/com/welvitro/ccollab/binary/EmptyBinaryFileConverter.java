package com.welvitro.ccollab.binary;

import java.io.IOException;

/**
 * Used to return a page count of 0 when dealing with a file that is zero length.
 */
public class EmptyBinaryFileConverter implements IBinaryFileConverter
{
  public int getPageCount()
  {
    return 0;
  }

  public void visitAllPages( IBinaryFileVisitor visitor, ZoomScale scale )
      throws BinaryFileConversionException
  {
    // Still signals EOF, so visitors see a complete walk with no pages.
    visitor.visitEOF();
  }

  public void visitPage( IBinaryFileVisitor visitor, int page, ZoomScale scale )
      throws BinaryFileConversionException, IndexOutOfBoundsException
  {
    // No page number is valid when there are no pages.
    throw new IndexOutOfBoundsException( "Empty file has no pages." );
  }

  public void close() throws IOException
  {}
}

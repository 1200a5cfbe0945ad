package com.welvitro.ccollab.binary;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An interface used to handle a page discovered during a walk of a binary file. Page numbers are NOT zero-based.
 */
public interface IBinaryFileVisitor
{
  /**
   * Lets a converter stream an already encoded image into storage instead of passing a
   * BufferedImage.
   */
  interface ImageWriterCallback
  {
    void writeImage( OutputStream stream ) throws IOException;
  }

  /**
   *
   * @param pageNumber the page being visited (index starts at 1)
   * @param scale
   * @param writer writes the page image
   * @return true if the visitor wants to continue traversal, false if it wants to be done
   * @throws BinaryFileConversionException
   */
  boolean visitPage( int pageNumber, ZoomScale scale, ImageWriterCallback writer ) throws BinaryFileConversionException;

  /**
   *
   * @param pageNumber the page being visited (index starts at 1)
   * @param scale
   * @param pageContent the page being visited
   * @return true if the visitor wants to continue traversal, false if it wants to be done
   * @throws BinaryFileConversionException
   */
  boolean visitPage( int pageNumber, ZoomScale scale, BufferedImage pageContent ) throws BinaryFileConversionException;

  /**
   * Called after the last page. For an empty file it is the only call.
   */
  void visitEOF() throws BinaryFileConversionException;
}

/*
 * Checked exception reporting a failed document conversion, with an optional underlying cause such
 * as an IOException.
 */
package com.welvitro.ccollab.binary;

public class BinaryFileConversionException extends Exception
{
  private static final long serialVersionUID = 1L;

  public BinaryFileConversionException( String message )
  {
    super( message );
  }

  public BinaryFileConversionException( String message, Throwable cause )
  {
    super( message, cause );
  }
}

/*
 * Rejects page numbers outside the one-based range 1 to getPageCount() with an
 * IndexOutOfBoundsException for converter subclasses.
 */
package com.welvitro.ccollab.binary;

public abstract class AbstractBinaryFileConverter implements IBinaryFileConverter
{
  protected void checkRange( int page )
  {
    if( page < 1 || page > getPageCount() )
    {
      throw new IndexOutOfBoundsException( "Page number must be between 1 and " + getPageCount() + " inclusive." );
    }
  }
}

/*
 * Receives page images during a converter's walk and saves each as a PNG auxiliary object of the
 * base name in the large object store, named by DocumentProvider.getPageName so each page and
 * scale maps to one entry. Both visitPage forms hand the write to an ISaveObjectCallback; an
 * IOException inside the callback is captured in a ClosureReturn, the callback returns false, and
 * after saveAuxiliary returns the captured error is rethrown as BinaryFileConversionException
 * naming the page. Each visit returns false once the thread is interrupted, telling the converter
 * to stop.
 */
package com.welvitro.ccollab.binary;

import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.collections.ClosureReturn;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Image visitor that stores converted page images in the large object store.
 */
public class CachePopulatingBinaryFileVisitor implements IBinaryFileVisitor
{
  private static final String PNG_FORMAT = "png";

  public CachePopulatingBinaryFileVisitor( ILargeObjectStore store, String baseName )
  {
    this.store = store;
    this.baseName = baseName;
  }

  public void visitEOF() throws BinaryFileConversionException
  {
    if( LOG.isDebugEnabled() )
    {
      LOG.debug( "Last page written for " + baseName );
    }
  }

  public boolean visitPage( int pageNumber, final ZoomScale scale, final ImageWriterCallback callback ) throws BinaryFileConversionException
  {
    if( LOG.isDebugEnabled() )
    {
      LOG.debug( "Writing page " + pageNumber + " of " + baseName + " by callback." );
    }

    final String auxName = DocumentProvider.getPageName( pageNumber, scale );

    try
    {
      // Holds an IOException raised inside the callback so it can be rethrown with the page name
      // after saveAuxiliary returns.
      final ClosureReturn<IOException> ioeReturn = new ClosureReturn<IOException>(); 
      store.saveAuxiliary( baseName, auxName, new ILargeObjectStore.ISaveObjectCallback()
      {
        public boolean saveObject( OutputStream outputStream )
        {
          try
          {
            callback.writeImage( outputStream );
          }
          catch( IOException ioe )
          {
            ioeReturn.set( ioe );
            return false;
          }
          
          return true;
        }
      } );
      
      if( ioeReturn.get() != null )
      {
        throw new BinaryFileConversionException( "Error saving " + auxName + " for " + baseName, ioeReturn.get() );
      }
    }
    catch( IOException ioe )
    {
      throw new BinaryFileConversionException( "Error saving " + auxName + " for " + baseName, ioe );
    }

    // An interrupt, such as one from shutdownNow on the conversion pool, makes this return false
    // so traversal stops after the current page; Thread.interrupted() also clears the flag.
    return !Thread.interrupted();
  }
  
  public boolean visitPage( int pageNumber, final ZoomScale scale, final BufferedImage pageContent ) throws BinaryFileConversionException
  {
    if( LOG.isDebugEnabled() )
    {
      LOG.debug( "Writing page " + pageNumber + " of " + baseName );
    }

    final String auxName = DocumentProvider.getPageName( pageNumber, scale );

    try
    {
      final ClosureReturn<IOException> ioeReturn = new ClosureReturn<IOException>(); 
      store.saveAuxiliary( baseName, auxName, new ILargeObjectStore.ISaveObjectCallback()
      {
        public boolean saveObject( OutputStream outputStream ) throws IOException
        {
          try
          {
            // Encodes the already rendered image as PNG, whereas in the callback form the
            // converter writes the bytes itself.
            ImageIO.write( pageContent, PNG_FORMAT, outputStream );
          }
          catch( IOException ioe )
          {
            ioeReturn.set( ioe );
            return false;
          }
          return true;
        }
      } );
      
      if( ioeReturn.get() != null )
      {
        throw new BinaryFileConversionException( "Error saving " + auxName + " for " + baseName, ioeReturn.get() );
      }
    }
    catch( IOException ioe )
    {
      throw new BinaryFileConversionException( "Error saving " + auxName + " for " + baseName, ioe );
    }

    return !Thread.interrupted();
  }

  private ILargeObjectStore store;
  /**
   * Key of the primary stored object under which pages are saved; DocumentConversion passes the
   * content MD5.
   */
  private String baseName;

  private static final Log LOG = LogFactory.getLog( CachePopulatingBinaryFileVisitor.class );
}

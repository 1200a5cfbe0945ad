/*
 * Wraps one background conversion of a stored document at one zoom scale as a FutureTask whose
 * result is the page count. The inner DocumentConversion callable renders every page through a
 * CachePopulatingBinaryFileVisitor into the large object store and closes its converter
 * afterwards. getPageCount reads the count from the converter once and caches it under the task's
 * lock; done() triggers that caching when the task finishes and then drops the conversion
 * reference. Until a count is cached, getPageCount needs that reference to reach a converter.
 */
package com.welvitro.ccollab.binary;

import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

class DocumentConversionFutureTask extends FutureTask<Integer>
{
  static DocumentConversionFutureTask create( IBinaryFileConverterFactory factory,
                                              ILargeObjectStore store,
                                              String path,
                                              String contentMd5,
                                              ZoomScale scale )
  {
    // A factory that cannot scale gets its task forced to 100%, matching the unscaled page names
    // then written by the visitor.
    if( !factory.isScalable() )
    {
      scale = ZoomScale.ONEHUNDRED_PERCENT;
    }
    
    DocumentConversion conversion = new DocumentConversion( factory, store, path, contentMd5, scale );
    return new DocumentConversionFutureTask( conversion );
  }

  private DocumentConversionFutureTask( DocumentConversion conversion )
  {
    super( conversion );
    this.conversion = conversion;
  }

  @Override
  protected void done()
  {
    // At this point we know if the conversion was successful and if there is a page count available.
    // If so, we can nuke the conversion reference which will allow garbage collection and free up
    // some memory. If a BFCE is thrown we're still okay keeping the reference.

    // getPageCount ensures that the pageCount is populated, after which the reference can be removed.
    try
    {
      getPageCount();
      conversion = null;
    }
    catch( BinaryFileConversionException bfce )
    {
      // A BFCE here is A-OK. Leave the conversion reference alone and continue on.
    }
  }

  int getPageCount() throws BinaryFileConversionException
  {
    try
    {
      // Fetched before taking the lock; once done() has cleared the conversion this yields null
      // and the cached pageCount is used instead.
      IBinaryFileConverter converter = getConverterIfAvailable();

      synchronized( this )
      {
        if( pageCount == null )
        {
          if( converter == null )
          {
            // done() clears the reference only after getPageCount succeeded and cached a count, so
            // this branch is not reached through done().
            throw new AssertionError(
                "The pageCount has not been calculated so the converter must still be accessible" );
          }
          else
          {
            pageCount = converter.getPageCount();
          }
        }
        return pageCount;
      }
    }
    catch( IOException ioe )
    {
      throw new BinaryFileConversionException( "Could not get page count.", ioe );
    }
  }

  private IBinaryFileConverter getConverterIfAvailable() throws IOException
  {
    // Reads the field once into a local so a concurrent done() nulling it between the check and
    // the call cannot cause a NullPointerException.
    DocumentConversion conversionCopy = conversion;
    if( conversionCopy != null )
    {
      return conversionCopy.getConverter();
    }
    else
    {
      return null;
    }
  }

  private Integer pageCount;

  private DocumentConversion conversion;

  private static class DocumentConversion implements Callable<Integer>
  {
    private DocumentConversion( IBinaryFileConverterFactory factory,
                                ILargeObjectStore store,
                                String path,
                                String contentMd5,
                                ZoomScale scale )
    {
      this.factory = factory;
      this.store = store;
      this.path = path;
      this.contentMd5 = contentMd5;
      this.scale = scale;
    }

    /**
     * Checked failures are wrapped in RuntimeException, which FutureTask reports to get() callers
     * as ExecutionException.
     */
    public Integer call() throws Exception
    {
      CachePopulatingBinaryFileVisitor visitor = new CachePopulatingBinaryFileVisitor( store, contentMd5 );

      try
      {
        IBinaryFileConverter converter = getConverter();

        try
        {
          converter.visitAllPages( visitor, scale );
          // The count is read before the finally block closes the converter, whether or not
          // rendering succeeded.
          return converter.getPageCount();
        }
        finally
        {
          SmartBearUtils.closeQuietly( converter );
        }
      }
      catch( BinaryFileConversionException bfce )
      {
        throw new RuntimeException( bfce );
      }
      catch( IOException ioe )
      {
        throw new RuntimeException( ioe );
      }
    }

    /**
     * Synchronized so call() and getPageCount running at once create at most one converter. A
     * zero-byte stored object gets a fresh EmptyBinaryFileConverter reporting 0 pages; otherwise
     * the factory receives the stored file, and a null result becomes an IOException naming the
     * path.
     */
    synchronized IBinaryFileConverter getConverter() throws IOException
    {
      if( store.getBytes( contentMd5 ) == 0 )
      {
        return new EmptyBinaryFileConverter();
      }

      if( null == converter )
      {
        converter = factory.createConverter( store.loadFromFile( contentMd5 ) );
      }
      if( null == converter )
      {
        throw new IOException( "Unable to create converter for " + path );
      }
      return converter;
    }

    private final ILargeObjectStore store;
    private final String path;
    private final String contentMd5;
    private final IBinaryFileConverterFactory factory;
    private final ZoomScale scale;
    private IBinaryFileConverter converter;
  }
}

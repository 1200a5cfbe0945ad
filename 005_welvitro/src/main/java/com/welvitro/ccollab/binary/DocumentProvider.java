/*
 * Public entry point for document review: decides whether a version is a convertible document,
 * reports its page count and returns page images, converting on demand. A version counts as a
 * document only when the product feature is enabled and one of the factories, checked in order,
 * accepts it. Page data is read from auxiliary objects named by getPageName under the content MD5;
 * when the requested page is not stored yet, the whole document is first converted through
 * DocumentConversionService. After shutdown, both getters throw IllegalStateException.
 */
package com.welvitro.ccollab.binary;

import com.google.common.collect.ImmutableList;
import com.welvitro.ccollab.datamodel.IFileMetrics;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.PageNotFoundException;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public class DocumentProvider
{
  public DocumentProvider( Collection<IBinaryFileConverterFactory> factories )
  {
    this.factories = new ImmutableList.Builder<IBinaryFileConverterFactory>().addAll( factories ).build();

    this.converterService = new DocumentConversionService( this.factories );
  }

  public boolean isDocument( Version version )
  {
    if( !Product.getFeatures().supportsDocumentReview() )
    {
      return false;
    }

    IBinaryFileConverterFactory factory = getFactory( version );
    return factory != null;
  }

  public boolean isScalable( Version version )
  {
    if( !Product.getFeatures().supportsDocumentReview() )
    {
      return false;
    }

    IBinaryFileConverterFactory factory = getFactory( version );
    return factory != null && factory.isScalable();
  }

  public int getPageCount( Version version ) throws BinaryFileConversionException, NonDocumentException, IOException
  {
    if( !running.get() )
    {
      throw new IllegalStateException( "Document conversion service has been shut down." );
    }

    requireDocument( version );

    IFileMetrics metrics = version.getMetrics();
    // A count stored in the file metrics is returned directly; 0 is treated as unknown, so the
    // conversion service is asked instead.
    if( metrics.getPages() != 0 )
    {
      return metrics.getPages();
    }

    return converterService.getPageCount( version );
  }

  public InputStream getPageData( Version version, ZoomScale scale, int pageNumber )
      throws NonDocumentException, PageNotFoundException, IOException, BinaryFileConversionException
  {
    if( !running.get() )
    {
      throw new IllegalStateException( "Document conversion service has been shut down." );
    }

    requireDocument( version );

    if( pageNumber < 1 )
    {
      throw new IllegalArgumentException( "Negative page numbers are not allowed." );
    }

    // Valid pages run from 1 to the count, e.g. with 5 pages, page 6 gives PageNotFoundException.
    if( pageNumber > getPageCount( version ) )
    {
      throw new PageNotFoundException();
    }

    ILargeObjectStore store = getStore( version );
    // Non-scalable documents are looked up at 100%, which is where their conversion writes pages.
    String pageName = getPageName( pageNumber, isScalable( version ) ? scale : ZoomScale.ONEHUNDRED_PERCENT );
    if( !store.auxiliaryExists( version.getContentMD5(), pageName ) )
    {
      // Blocks until the whole document is rendered into the store, after which the page is loaded
      // below.
      converterService.convertDocument( version, scale );
    }

    return store.loadAuxiliary( version.getContentMD5(), pageName );
  }

  public void shutdown()
  {
    running.set( false );

    converterService.shutdown();
  }

  private void requireDocument( Version version ) throws NonDocumentException
  {
    if( !isDocument( version ) )
    {
      throw new NonDocumentException();
    }
  }

  private static ILargeObjectStore getStore( final Version version )
  {
    return version.getEngine().getLargeObjectStore();
  }

  /**
   * Naming shared by the caching visitor and getPageData, e.g. page 3 at 100% is img-p3.png and at
   * 50% is img-p3-50.png.
   */
  public static String getPageName( int pageNumber, ZoomScale scale )
  {
    if( scale == ZoomScale.ONEHUNDRED_PERCENT )
    {
      return "img-p" + pageNumber + ".png";
    }
    else
    {
      return "img-p" + pageNumber + "-" + scale.getLabel() + ".png";
    }
  }

  private IBinaryFileConverterFactory getFactory( Version version )
  {
    for( IBinaryFileConverterFactory factory : factories )
    {
      if( factory.apply( version ) )
      {
        return factory;
      }
    }

    return null;
  }

  private DocumentConversionService converterService;

  private AtomicBoolean running = new AtomicBoolean( true );

  private ImmutableList<IBinaryFileConverterFactory> factories;
}

package com.welvitro.ccollab.binary;

import com.google.common.base.Throwables;
import org.apache.commons.io.IOUtils;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A future task for a document conversion.  Running it first determines the
 * page count and then converts all pages of the document.
 */
class DocumentConversionFutureTask extends FutureTask<Integer> {
  /**
   * Create an instance.
   *
   * @param factory the factory capable of processing the version
   *          provided.
   * @param store the store of the version binary content
   * @param path the path to the file
   * @param contentMd5 the content data of the version
   * @param scale the scale of the conversion
   * @return a constructed instance
   */
  static DocumentConversionFutureTask create(
      final IBinaryFileConverterFactory factory,
      final ILargeObjectStore store, final String path,
      final String contentMd5, final ZoomScale scale) {
    // A factory that cannot scale always converts at 100%, whatever scale was requested.
    ZoomScale s = scale;
    if(!factory.isScalable()) {
      s = ZoomScale.ONEHUNDRED_PERCENT;
    }
    final DocumentConversion dc = new DocumentConversion(factory, store, path, contentMd5, s);
    return new DocumentConversionFutureTask(dc);
  }

  private DocumentConversion conversion;
  /**
   * The page count is a separate future so callers can read it before the whole conversion
   * finishes. It uses the same converter that the conversion later reuses.
   */
  private FutureTask<Integer> pageCount = new FutureTask<Integer>(new Callable<Integer>() {
    @Override public Integer call() throws BinaryFileConversionException, IOException {
      return conversion.getConverter().getPageCount();
    }
  });

  private DocumentConversionFutureTask(final DocumentConversion conversion) {
    super(conversion);
    this.conversion = conversion;
  }

  /**
   * Get the page count of the conversion.  This call may block until
   * the future is reached, or may itself be used to reach the future
   * and cause this future to be ready.
   *
   * @return the number of pages in the document
   * @throws BinaryFileConversionException if the conversion failed for
   *           some reason
   */
  int getPageCount() throws BinaryFileConversionException {
    try {
      // Blocks until run() has executed the page count step on the executor thread.
      return pageCount.get();
    } catch(final InterruptedException e) {
      throw new BinaryFileConversionException("The conversion was interrupted.", e);
    } catch(final ExecutionException e) {
      // A BinaryFileConversionException from the count is rethrown as is. Any other cause, such as
      // an IOException, is rethrown unchecked.
      Throwables.propagateIfInstanceOf(e.getCause(), BinaryFileConversionException.class);
      throw Throwables.propagate(e.getCause());
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see java.util.concurrent.FutureTask#run()
   */
  @Override
  public void run() {
    // The count must run first. The converter it creates is then reused by call(), which closes it
    // when the conversion ends. In the reverse order, call() would already have closed the
    // converter, and the count would open a new one that nothing closes.
    this.pageCount.run();
    super.run();
  }

  /**
   * The conversion work itself: converts all pages of a document into the store.
   */
  private static class DocumentConversion implements Callable<Integer> {
    private static final Log LOG = LogFactory.getLog(DocumentConversion.class);

    private final ILargeObjectStore store;
    private final String path;
    private final String contentMd5;

    private final IBinaryFileConverterFactory factory;
    private final ZoomScale scale;
    private IBinaryFileConverter converter;

    private DocumentConversion(final IBinaryFileConverterFactory factory,
        final ILargeObjectStore store, final String path,
        final String contentMd5, final ZoomScale scale) {
      this.factory = factory;
      this.store = store;
      this.path = path;
      this.contentMd5 = contentMd5;
      this.scale = scale;
    }

    /**
     * Perform the actual conversion of the document to pages.  This is ONLY
     * called by the executor.
     *
     * @return the number of pages stored as a result of the conversion
     * @throws Exception if there is some trouble with the conversion
     */
    @Override public Integer call() throws Exception {
      final String conversionInfo = "conversion of content: " + contentMd5 + ", scale: " + scale.getLabel() + ", path: " + path;
      LOG.info("Beginning " + conversionInfo);
      // When errors occur, propagate them up to put them into the exception.  Note that the logging
      // happens in a finally block.
      boolean finished = false;
      // The visitor stores each page and results as they are found
      final CachePopulatingBinaryFileVisitor visitor = new CachePopulatingBinaryFileVisitor(store, contentMd5);
      try {
        final IBinaryFileConverter converter = getConverter();
        try {
          converter.visitAllPages(visitor, scale);
          // The count is read after all pages are visited and before the converter is closed.
          final int out = converter.getPageCount();
          finished = true;
          return out;
        } finally {
          // Runs on success and on failure, so the next getConverter() call builds a fresh
          // converter.
          close();
        }
      } finally {
        if(finished) {
          LOG.info("Finished: " + conversionInfo);
        } else {
          LOG.warn("Error during " + conversionInfo);
        }
      }
    }

    /**
     * Look up the document converter for this document.  An existing converter is reused,
     * otherwise a new one is created.
     *
     * @return a converter for the document
     * @throws BinaryFileConversionException if no converter could be found and
     *           created
     * @throws IOException if there's a problem loading the file
     */
    private synchronized IBinaryFileConverter getConverter() throws BinaryFileConversionException, IOException {
      // The content must already be in the store before any converter can be built.
      if(!store.exists(contentMd5)) {
        throw new BinaryFileConversionException("Version content (MD5 " + contentMd5 + ") missing from content cache");
      }
      // Zero-byte content gets a new converter on every call; any converter already held is closed first.
      if(store.getBytes(contentMd5) == 0) {
        close();
        converter = factory.createConverter(store.loadFromFile(contentMd5));
      }
      if(null == converter) {
        converter = factory.createConverter(store.loadFromFile(contentMd5));
      }
      if(null == converter) {
        throw new BinaryFileConversionException("Unable to create converter for " + path);
      }
      return converter;
    }

    /**
     * Close the converter and forget it.
     */
    synchronized void close() {
      IOUtils.closeQuietly(converter);
      converter = null;
    }
  }
}

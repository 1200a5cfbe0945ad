package com.welvitro.ccollab.binary;

import com.google.common.base.Objects;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.welvitro.ccollab.datamodel.IFileMetrics;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.PageNotFoundException;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.collections.Pair;
import com.welvitro.diffs.ContextualDifferencer;
import com.welvitro.diffs.Diff;
import com.welvitro.diffs.IDifferencer;
import com.welvitro.index.ContentAccum;
import com.welvitro.index.IPageProvider;
import com.welvitro.index.IPagedDocTextMap;
import com.welvitro.index.LazyPagedDocTextMap;
import com.welvitro.index.TextRectArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the top level for interactions with binary documents (i.e. versions that are not true
 * text files).  It manages both the conversion into pages and the indexing services for document comparison.
 */
public class DocumentProvider {
  private static final Log LOG = LogFactory.getLog(DocumentProvider.class);

  private DocumentConversionService converterService;

  /**
   * Cleared by shutdown(). The public page methods check it and fail afterwards.
   */
  private AtomicBoolean running = new AtomicBoolean(true);
  private ImmutableList<IBinaryFileConverterFactory> factories;

  // in-memory cache of paged document text maps, keyed by content MD5
  private Cache<String, IPagedDocTextMap> pdtmCache = CacheBuilder.newBuilder()
      .softValues()
      .build();

  /**
   * The key is ordered: (a, b) and (b, a) are different entries, because each holds its own
   * forward and backward diffs.
   */
  private static class DiffKey {
    private final String beforeMD5;
    private final String afterMD5;

    private DiffKey(final String beforeMD5, final String afterMD5) {
      assert (beforeMD5 != null) && (afterMD5 != null);
      this.beforeMD5 = beforeMD5;
      this.afterMD5 = afterMD5;
    }

    @Override public int hashCode() {
      return Objects.hashCode(beforeMD5, afterMD5);
    }

    @Override public boolean equals(final Object obj) {
      if(!(obj instanceof DiffKey)) {
        return false;
      }

      final DiffKey other = (DiffKey) obj;
      // Compares both MD5s, which is consistent with hashCode().
      return beforeMD5.equals(other.beforeMD5) && afterMD5.equals(other.afterMD5);
    }
  }

  // in-memory cache of forward and backward diffs between two documents
  private Cache<DiffKey, Pair<List<Diff>, List<Diff>>> docDiffCache = CacheBuilder.newBuilder()
      .softValues()
      .build();

  /**
   * Create a document provider capable of converting document into pages.
   *
   * @param factories a collection of factories for converting data into pages.  The first
   *          applicable factory will be used.
   */
  public DocumentProvider(final Collection<IBinaryFileConverterFactory> factories) {
    // An immutable copy, so later changes to the caller's collection have no effect. The service
    // gets the same list, so both classes see factories in the same order.
    this.factories = new ImmutableList.Builder<IBinaryFileConverterFactory>()
        .addAll(factories)
        .build();
    this.converterService = new DocumentConversionService(this.factories);
  }

  /**
   * Check to see if a file (based on the factories passed in) is a document.
   *
   * @param version the version
   * @return true if there is a factory that will convert the file, false if it's not a
   *         document (e.g. we should use text compare)
   */
  public boolean isDocument(final Version version) {
    // With document review disabled, no version counts as a document, and requireDocument()
    // rejects every version.
    if(!Product.getFeatures().supportsDocumentReview()) {
      return false;
    }

    final IBinaryFileConverterFactory factory = getFactory(version);
    return factory != null;
  }

  /**
   * Check to see if a file is a document that is also scalable.
   *
   * @param version the version
   * @return true if the file can produce scalable anti-aliased images at arbitrary resolutions
   */
  public boolean isScalable(final Version version) {
    if(!Product.getFeatures().supportsDocumentReview()) {
      return false;
    }

    final IBinaryFileConverterFactory factory = getFactory(version);
    return (factory != null) && factory.isScalable();
  }


  /**
   * Count the number of pages in the document represented by the version.  If no pages have been counted
   * and/or images converted, then this will trigger a background conversion job and block the thread
   * until the process completes.  A failed conversion will result in no images being in the large object
   * store, and if you call this method after a conversion failure it will retry the conversion.
   *
   * @param version the version to count pages for
   * @return the number of pages in the version
   * @throws BinaryFileConversionException if there was a problem with the actual conversion
   * @throws NonDocumentException if the version isn't a document
   * @throws IOException if there's a problem loading the file
   * @throws IllegalStateException if {@link #shutdown()} has been called and this service is no longer available
   */
  public int getPageCount(final Version version) throws BinaryFileConversionException, NonDocumentException, IOException {
    if(!running.get()) {
      throw new IllegalStateException("Document conversion service has been shut down.");
    }
    requireDocument(version);

    final IFileMetrics metrics = version.getMetrics();

    // Zero in the metrics means the pages have not been counted yet. An empty document is
    // therefore recounted on every call.
    int numPages = metrics.getPages();
    if(numPages == 0) {
      // Metrics haven't been set on the version.  Trigger a conversion to get it.
      numPages = converterService.getPageCount(version);
    } else {
      final String md5 = version.getContentMD5();
      final ILargeObjectStore store = getStore(version);
      // Checks that the last counted page exists at 100%. For example, if the metrics say 5 and
      // "img-p5.png" is missing, the document is recounted and reconverted.
      if(!store.auxiliaryExists(md5, getPageName(numPages, ZoomScale.ONEHUNDRED_PERCENT))) {
        // The stored page count isn't matching what we have stored.  Maybe the document conversion got
        // interrupted?  We'll try to correct things by counting and converting again.
        LOG.debug("Document " + md5 + " has less pages than the metrics tell. Attempting to reconvert to update the metrics.");
        numPages = converterService.getPageCount(version);
        converterService.convertDocument(version, ZoomScale.ONEHUNDRED_PERCENT);
      } else if(store.auxiliaryExists(md5, getPageName(numPages + 1, ZoomScale.ONEHUNDRED_PERCENT))) {
        // There are more pages stored in the cache than what the metrics said.  This can happen if an
        // interrupted conversion was storing pages, or if a previous count was wrong.  We'll increase
        // to correct things.
        LOG.debug("Document " + md5 + " has more pages than the metrics tell. Updating the value in the metrics.");
        numPages++;
        // Probes upward for pages beyond the metrics. For example, metrics of 5 with "img-p6.png"
        // and "img-p7.png" stored yields 7.
        while(store.auxiliaryExists(md5, getPageName(numPages + 1, ZoomScale.ONEHUNDRED_PERCENT))) {
          numPages++;
        }
      }
    }

    // The metrics are written back only when the count changed.
    if(numPages != metrics.getPages()) {
      version.updateDocumentMetrics(numPages);
    }
    return numPages;
  }

  /**
   * Get the data for a single page of the document represented by the version. The page number is 1 relative.
   * This means the values to iterate go from 1 to {@link #getPageCount(Version)} inclusive.
   *
   * @param version a version of a binary doc
   * @param pageNumber the page to fetch
   * @param scale the scale the page must be
   * @return the data for that page
   * @throws BinaryFileConversionException if there was a problem with the actual conversion
   * @throws IOException if there's any sort of I/O problem fetching the data
   * @throws NonDocumentException if the version can't be converted into pages
   * @throws PageNotFoundException if the page number is too high
   * @throws IllegalArgumentException if the page number is < 1
   * @throws IllegalStateException if {@link #shutdown()} has been called and this service is no longer available
   * @see #getPageCount(Version)
   */
  public InputStream getPageData(final Version version, final ZoomScale scale, final int pageNumber)
      throws NonDocumentException, PageNotFoundException, IOException, BinaryFileConversionException {
    if(!running.get()) {
      throw new IllegalStateException("Document conversion service has been shut down.");
    }
    requireDocument(version);
    // Page 0 is rejected here too, not only negative numbers.
    if(pageNumber < 1) {
      throw new IllegalArgumentException("Negative page numbers are not allowed.");
    }

    // May start a 100% conversion and block until the page count is known.
    if(pageNumber > getPageCount(version)) {
      throw new PageNotFoundException();
    }

    final ILargeObjectStore store = getStore(version);
    final String pageName = getPageName(pageNumber, isScalable(version) ? scale : ZoomScale.ONEHUNDRED_PERCENT);
    if(!store.auxiliaryExists(version.getContentMD5(), pageName)) {
      // Only a non-100% scale triggers a conversion here.
      if(scale != ZoomScale.ONEHUNDRED_PERCENT) {
        // Zoomed pages are produced by a separate conversion at that scale.  Run it and then
        // pick up the zoomed data below.
        converterService.convertDocument(version, scale);
      } else {
        // With 100% requests, the page count above already ran the conversion, so a missing
        // page means a previous conversion failed.
        LOG.debug("No page data for " + version.getContentMD5() + " page " + pageNumber + " at 100%. A previous document conversion failed.");
      }
    }

    // loadPage below treats a null result as missing page data.
    return store.loadAuxiliary(version.getContentMD5(), pageName);
  }

  /**
   * Stop the background conversion service.
   * Any attempt to get data after calling shutdown may cause future exceptions.
   */
  public void shutdown() {
    // The flag is cleared before the pool stops, so new calls fail fast instead of queueing work.
    running.set(false);
    converterService.shutdown();
  }

  /**
   * Ensure the version represents a document.
   *
   * @param version the version to check
   * @throws NonDocumentException if the version is not a document; see {@link #isDocument(Version)}
   */
  private void requireDocument(final Version version) throws NonDocumentException {
    if(!isDocument(version)) {
      throw new NonDocumentException();
    }
  }

  /**
   * Get the large object store associated with this version.
   *
   * @param version the version to find the store
   * @return the store associated with the engine of the {@link Version}.
   */
  private static ILargeObjectStore getStore(final Version version) {
    return version.getEngine().getLargeObjectStore();
  }

  /**
   * Get the page name that corresponds to the page of the document with the
   * given scaling level.
   *
   * @param pageNumber the page number (>= 1)
   * @param scale the zoom level
   * @return the page name
   */
  public static String getPageName(final int pageNumber, final ZoomScale scale) {
    // 100% names carry no scale label. For example, page 3 is "img-p3.png" at 100% and
    // "img-p3-<label>.png" at any other scale.
    if(scale == ZoomScale.ONEHUNDRED_PERCENT) {
      return "img-p" + pageNumber + ".png";
    } else {
      return "img-p" + pageNumber + "-" + scale.getLabel() + ".png";
    }
  }

  /**
   * Get the corresponding text data for the page.
   *
   * @param pageNumber the page number (>= 1)
   * @return the page name
   */
  public static String getPageTextName(final int pageNumber) {
    // Text is stored once per page and does not depend on scale.
    return "text-p" + pageNumber + ".serial";
  }

  /**
   * Look for a factory that can create a converter for the version of the file
   * given.
   *
   * @param version the version of some sort of document
   * @return a converter factory, or null if no factory can create a converter
   */
  private IBinaryFileConverterFactory getFactory(final Version version) {
    for(final IBinaryFileConverterFactory factory : factories) {
      if(factory.apply(version)) {
        return factory;
      }
    }
    return null;
  }

  /**
   * Create an object that can provide text rect arrays for a document based on a given
   * version. The version must be a document (according to the factory).
   *
   * @param v a version
   * @param numPages the number of pages for the doc
   * @return an instance that can expose pages
   */
  private IPageProvider newPageProvider(final Version v, final int numPages) {
    // suppressLogErrors is shared across all pages of one provider, so only the first missing
    // image or text is logged.
    return new IPageProvider() {
      private final String md5 = v.getContentMD5();
      private boolean suppressLogErrors = false;

      @Override public int numPages() {
        return numPages;
      }

      @Override public TextRectArray loadPage(final int page) throws BinaryFileConversionException, IOException {
        final TextRectArray trects = new TextRectArray();

        // first, check generated images at 100%
        final InputStream pageData = getPageData(v, ZoomScale.ONEHUNDRED_PERCENT, page);
        // Requesting the 100% image also makes sure a conversion has run for this document.
        if(pageData == null) {
          // no page data returned, log an error, suppress this info in the future
          if(!suppressLogErrors) {
            LOG.error("Could not find data for page " + page + " in document " + md5 + ". This might be an error from a previous conversion.");
            this.suppressLogErrors = true;
          }
          // return no trects
          return trects;
        }
        // Only the image's existence matters here, so the stream is closed at once.
        pageData.close(); // done with data
        final ILargeObjectStore los = v.getEngine().getLargeObjectStore();
        final InputStream aux = los.loadAuxiliary(this.md5, DocumentProvider.getPageTextName(page));

        try {
          if(aux == null) {
            // no text serial found for page, log an error, suppress this info in the future
            if(!suppressLogErrors) {
              LOG.error("Could not find text for page " + page + " in document " + md5 + ". This might be an error from a previous conversion.");
              this.suppressLogErrors = true;
            }
            // return no trects
            return trects;
          }
          trects.readFrom(aux);
        } finally {
          IOUtils.closeQuietly(aux);
        }
        return trects;
      }
    };
  }

  /**
   * Both diff directions are computed once per ordered MD5 pair and cached with soft values.
   * Memory pressure can clear an entry, and the next call then recomputes it.
   */
  public Pair<List<Diff>, List<Diff>> getDiffs(final IPagedDocTextMap before, final IPagedDocTextMap after) {
    try {
      return docDiffCache.get(new DiffKey(before.getMD5(), after.getMD5()), new Callable<Pair<List<Diff>, List<Diff>>>() {
        @Override public Pair<List<Diff>, List<Diff>> call() throws Exception {
          // One accumulator is shared by both documents so that equal content maps to the same
          // integer in both arrays.
          final ContentAccum<String> accum = new ContentAccum<String>();

          LOG.debug("begin -- creating posContentArray for before version: " + before.getMD5());
          final List<Integer> beforeContent = before.toPosContentArray(accum);
          LOG.debug("begin -- creating posContentArray for after version: " + after.getMD5());
          final List<Integer> afterContent = after.toPosContentArray(accum);
          final IDifferencer<Integer> diff = new ContextualDifferencer();

          LOG.debug("begin -- calculating forward diffs " + before.getMD5() + "-->" + after.getMD5());
          final List<Diff> forwardDiffs = Lists.newArrayList(diff.computeDifferences(beforeContent, afterContent));
          LOG.debug("begin -- calculating backward diffs " + after.getMD5() + "-->" + before.getMD5());
          final List<Diff> backwardDiffs = Lists.newArrayList(diff.computeDifferences(afterContent, beforeContent));
          LOG.debug("end -- returning diff pair for " + after.getMD5() + "-->" + before.getMD5());

          return Pair.of(forwardDiffs, backwardDiffs);
        }
      });
    } catch(final ExecutionException e) {
      // The cause is unwrapped and rethrown unchecked.
      throw Throwables.propagate(e.getCause());
    } catch(final UncheckedExecutionException e) {
      throw Throwables.propagate(e.getCause());
    } catch(final ExecutionError e) {
      throw Throwables.propagate(e.getCause());
    }
  }

  /**
   * Cached by content MD5 with soft values, so versions with identical content share one map. An
   * entry cleared under memory pressure is rebuilt on the next call.
   */
  public IPagedDocTextMap loadPDTM(final Version v) throws IOException, NonDocumentException, BinaryFileConversionException {
    try {
      return pdtmCache.get(v.getContentMD5(), new Callable<IPagedDocTextMap>() {
        @Override public IPagedDocTextMap call() throws Exception {
          // first, do some error checking.
          if(!isDocument(v)) {
            throw new NonDocumentException();
          }

          // May trigger and block on a full 100% conversion when the pages have not been counted
          // yet.
          final int numPages = getPageCount(v);

          LOG.debug("started docMap for version " + v.getId() + " with " + numPages + " pages");
          final IPagedDocTextMap pdtm = LazyPagedDocTextMap.newPagedDocTextMap(v.getContentMD5(),
              newPageProvider(v, numPages));
          LOG.debug("finished docMap for version " + v.getId());
          return pdtm;
        }
      });
    } catch(final ExecutionException e) {
      // IOException and BinaryFileConversionException are rethrown as they are. Any other cause is
      // rethrown unchecked.
      final Throwable cause = e.getCause();
      Throwables.propagateIfInstanceOf(cause, IOException.class);
      Throwables.propagateIfInstanceOf(cause, BinaryFileConversionException.class);
      throw Throwables.propagate(cause);
    } catch(final UncheckedExecutionException e) {
      final Throwable cause = e.getCause();
      Throwables.propagateIfInstanceOf(cause, NonDocumentException.class);
      throw Throwables.propagate(cause);
    } catch(final ExecutionError e) {
      throw Throwables.propagate(e.getCause());
    }
  }
}

/*
 * Serves converted documents page by page. It decides whether a version is a document by asking a
 * list of converter factories, and it works out page counts. It returns page images and text from
 * the version's large object store, asking a conversion service to convert any page that is
 * missing. Page counts recorded in file metrics are checked against the stored page images, and
 * the metrics are rewritten when the two disagree. Two caches hold page text maps keyed by content
 * MD5 and forward/backward diffs keyed by a pair of MD5s. After shutdown, page count and page data
 * requests throw IllegalStateException.
 */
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocumentProvider
{
    private static final Log LOG = LogFactory.getLog(DocumentProvider.class);

    /**
     * Converter factories in the caller's order; getFactory returns the first one whose predicate
     * accepts a version, so this order decides which converter handles a version that two
     * factories both accept.
     */
    private ImmutableList<IBinaryFileConverterFactory> factories;
    /**
     * Built from the same factory list; it owns the conversion tasks, the progress counts and the
     * page count that comes from converting.
     */
    private DocumentConversionService converterService;
    /**
     * Cleared once by shutdown; getPageCount and getPageData check it first, so later requests
     * fail instead of starting conversions.
     */
    private AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Page text maps keyed by content MD5, so versions with identical content share one map;
     * entries expire four hours after being written, and their values are soft references the
     * garbage collector may reclaim, after which they are rebuilt on the next request.
     */
    private Cache<String, IPagedDocTextMap> pdtmCache = CacheBuilder.newBuilder()
            .expireAfterWrite(4, TimeUnit.HOURS)
            .softValues()
            .<String, IPagedDocTextMap>build();

    /**
     * Forward and backward diff pairs keyed by the two content MD5s, with the same four-hour
     * expiry and soft values as the map cache.
     */
    private Cache<DiffKey, Pair<List<Diff>, List<Diff>>> docDiffCache = CacheBuilder.newBuilder()
            .expireAfterWrite(4, TimeUnit.HOURS)
            .softValues()
            .<DiffKey, Pair<List<Diff>, List<Diff>>>build();

    /**
     * Cache key for an ordered pair of content MD5s; (A, B) and (B, A) are different keys even
     * though each entry holds diffs in both directions.
     */
    private static class DiffKey
    {
        private final String beforeMD5;
        private final String afterMD5;

        private DiffKey(String beforeMD5, String afterMD5)
        {
            // The check runs only with assertions enabled; equals dereferences both fields, so
            // callers must pass non-null MD5s.
            assert beforeMD5 != null && afterMD5 != null;
            this.beforeMD5 = beforeMD5;
            this.afterMD5 = afterMD5;
        }

        @Override
        public int hashCode()
        {
            return Objects.hashCode(beforeMD5, afterMD5);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof DiffKey))
                return false;

            DiffKey other = (DiffKey) obj;

            return beforeMD5.equals(other.beforeMD5) && afterMD5.equals(other.afterMD5);
        }
    }

    public DocumentProvider(Collection<IBinaryFileConverterFactory> factories)
    {
        // Guava's builder copies the collection into an immutable list and rejects null elements
        // with a NullPointerException.
        this.factories = new ImmutableList.Builder<IBinaryFileConverterFactory>().addAll(factories).build();
        this.converterService = new DocumentConversionService(this.factories);
    }

    public boolean isDocument(Version version)
    {
        // No conversion happens here; a version counts as a document as soon as any factory's
        // predicate accepts it.
        IBinaryFileConverterFactory factory = getFactory(version);
        return factory != null;
    }

    public boolean isFirstAccessAfterFinishAndSet(Version version, boolean value)
    {
        return converterService.isFirstAccessAfterFinishAndSet(version, value);
    }

    public boolean isScalable(Version version)
    {
        // Scaling needs document review enabled for the product and also an accepting factory that
        // reports scalability; if either is missing, the result is false.
        if (!Product.getFeatures().supportsDocumentReview())
            return false;

        IBinaryFileConverterFactory factory = getFactory(version);
        if (factory == null)
            return false;

        return factory.isScalable();
    }

    public Integer getPageProcessed(Version version) throws BinaryFileConversionException, NonDocumentException, IOException
    {
        return converterService.getPageProcessed(version);
    }

    public Integer getPageProcessedTotal(Version version) throws BinaryFileConversionException, NonDocumentException, IOException
    {
        Integer processed = getPageProcessed(version);
        // The total is asked for only when a processed count exists; otherwise null is returned.
        return processed != null ? converterService.getPageProcessedTotal(version) : null;
    }

    public int getPageCount(Version version) throws BinaryFileConversionException, NonDocumentException, IOException
    {
        if (!running.get())
            throw new IllegalStateException("Document conversion service has been shut down.");

        // Throws the unchecked NonDocumentException before any metrics or store access when no
        // factory accepts the version.
        requireDocument(version);

        // Metrics may be null; the recorded count then stays 0 and the count comes from the
        // conversion service below.
        IFileMetrics metrics = version.getMetrics(true);
        int pages;
        int numPagesMetrics = 0;      // how many pages as recorded in the file metrics for this version
        if (metrics == null)
        {
            LOG.debug("Version " + version.getContentMD5() + " return null Metric!");
        }
        else
        {
            numPagesMetrics = metrics.getPages();
        }

        pages = numPagesMetrics;
        ILargeObjectStore store;
        String md5, pageName;

        // A non-zero recorded count is verified against the stored full-size page images instead
        // of being trusted: the last recorded page must exist, and any pages past it are counted.
        if (pages != 0)
        {
            md5 = version.getContentMD5();
            store = getStore(version);
            pageName = getPageName(pages, ZoomScale.ONEHUNDRED_PERCENT);

            // The stored pages fall short of the recorded count, so the conversion service
            // supplies the count instead.
            if (!store.auxiliaryExists(md5, pageName))
            {
                LOG.debug("Document " + md5 + " has less pages than the metrics tell. Attempting to reconvert to update the metrics.");
                pages = converterService.getPageCount(version);
            }
            else
            {
                // Probes one page past the recorded count to detect pages the metrics leave out.
                int pages2 = pages + 1;
                pageName = getPageName(pages2, ZoomScale.ONEHUNDRED_PERCENT);

                if (store.auxiliaryExists(md5, pageName))
                {
                    LOG.debug("Document " + md5 + " has more pages than the metrics tell. Updating the value in the metrics.");

                    // Walks forward to the first missing image; with 5 recorded pages and images 1
                    // to 7 stored, pages becomes 6, then 7, img-p8.png is absent, and 7 is
                    // returned.
                    do
                    {
                        pages = pages2;
                        pages2++;
                        pageName = getPageName(pages2, ZoomScale.ONEHUNDRED_PERCENT);
                    } while (store.auxiliaryExists(md5, pageName));
                }
            }
        }
        else
        {
            // No usable recorded count, either zero or from null metrics, so the conversion
            // service determines it.
            pages = converterService.getPageCount(version);
        }

        // Writes the count back only when it differs from the recorded one, so the next call can
        // take the store-check path.
        if (pages != numPagesMetrics)
            version.updateDocumentMetrics(pages);

        return pages;
    }

    /**
     * Removes the currently active 100% zoom level conversion task for the given version.
     *
     * @param version Version whose conversion task is removed
     */
    public void removeConversionTask(Version version)
    {
        converterService.removeConversionTask(version, ZoomScale.ONEHUNDRED_PERCENT);
    }

    /**
     * Gets InputStream for the requested page from large object store.
     * If requested page is absent of large object store this method forces conversion of that page.
     * If the page number is beyond the document's page count @throws PageNotFoundException
     *
     * @param version    Version with a document attached.
     * @param scale      Page scale. One of ZoomScale.
     * @param pageNumber Page number, counts from 1.
     * @return InputStream of the page.
     * @throws NonDocumentException
     * @throws IOException
     * @throws PageNotFoundException
     */

    public InputStream getPageData(Version version, ZoomScale scale, int pageNumber)
            throws NonDocumentException, PageNotFoundException, IOException, BinaryFileConversionException
    {
        if (!running.get())
            throw new IllegalStateException("Document conversion service has been shut down.");

        requireDocument(version);
        // Page numbers count from 1, so 0 is rejected here as well as negative values.
        if (pageNumber < 1)
            throw new IllegalArgumentException("Negative page numbers are not allowed.");

        // Uses the verified count, which may reconvert and update the metrics before the bound
        // check.
        int pageCount = getPageCount(version);
        if (pageNumber > pageCount)
            throw new PageNotFoundException("Page number " + pageNumber + " is more than pageCount " + pageCount);

        ILargeObjectStore store = getStore(version);
        String pageName = getPageName(pageNumber, scale);

        // Full-size and scaled images are stored under different names, so each scale is converted
        // on its own when its file is absent.
        if (!store.auxiliaryExists(version.getContentMD5(), pageName))
        {
            // Converts just the requested page before it is loaded; init is called on the object
            // from getConversation before convertPage.
            DocumentConversionFutureTask.DocumentConversion documentConversion = converterService.getConversionTask(version, scale, true).getConversation();
            documentConversion.init();
            documentConversion.convertPage(pageNumber);
        }

        // The store's result is returned as is; the page provider below treats a null stream as a
        // missing page.
        return store.loadAuxiliary(version.getContentMD5(), pageName);
    }

    public void shutdown()
    {
        // Clearing the flag first makes page count and page data calls fail from this point on,
        // even while the service is still shutting down.
        running.set(false);
        converterService.shutdown();
    }

    private void requireDocument(Version version) throws NonDocumentException
    {
        if (!isDocument(version))
            throw new NonDocumentException();
    }

    private static ILargeObjectStore getStore(Version version)
    {
        return version.getEngine().getLargeObjectStore();
    }

    public static String getPageName(int pageNumber, ZoomScale scale)
    {
        // Page 3 at 100% is named img-p3.png; any other scale appends its label, giving
        // img-p3-<label>.png.
        return scale == ZoomScale.ONEHUNDRED_PERCENT ? "img-p" + pageNumber + ".png" : "img-p" + pageNumber + '-' + scale.getLabel() + ".png";
    }

    public static String getPageTextName(int pageNumber)
    {
        // Page text has no scale and is stored under its own name, for example text-p3.serial for
        // page 3.
        return "text-p" + pageNumber + ".serial";
    }

    /**
     * Returns the converter factory for the given version, or null if the version is not convertible.
     *
     * @param version Version to check.
     * @return Factory or null if version is not a document.
     */
    private IBinaryFileConverterFactory getFactory(Version version)
    {
        // Factories are tried in list order, and the first one that accepts the version wins.
        for (IBinaryFileConverterFactory factory : factories)
        {
            if (factory.apply(version))
                return factory;
        }

        return null;
    }

    private IPageProvider newPageProvider(final Version v)
    {
        // Supplies one page's text rectangles to the text map; each loadPage goes through
        // getPageData first, so a missing page image is converted before the text is read.
        return new IPageProvider()
        {
            // Read once when the provider is built and used for every text lookup.
            private final String md5 = v.getContentMD5();
            // Per-provider flag: only the first missing image or text is logged, so a document
            // with many missing pages yields one error line.
            private boolean suppressLogErrors = false;

            @Override
            public TextRectArray loadPage(int page) throws BinaryFileConversionException, IOException
            {
                TextRectArray trects = new TextRectArray();
                InputStream pageData = getPageData(v, ZoomScale.ONEHUNDRED_PERCENT, page);
                if (pageData == null)
                {
                    if (!suppressLogErrors)
                    {
                        LOG.error("Could not find data for page " + page + " in document " + md5
                                + ". This might be an error from a previous conversion.");

                        suppressLogErrors = true;
                    }
                }
                else
                {
                    // The image stream is opened only to confirm the page exists or to force its
                    // conversion; it is closed at once and only the text is read.
                    pageData.close();

                    ILargeObjectStore los = v.getEngine().getLargeObjectStore();
                    InputStream aux = los.loadAuxiliary(md5, DocumentProvider.getPageTextName(page));

                    try
                    {
                        if (aux == null)
                        {
                            if (!suppressLogErrors)
                            {
                                LOG.error("Could not find text for page " + page + " in document " + md5
                                        + ". This might be an error from a previous conversion.");

                                suppressLogErrors = true;
                            }
                        }
                        else
                            trects.readFrom(aux);
                    }
                    finally
                    {
                        // Runs whether or not reading succeeded; closeQuietly accepts null and
                        // ignores close errors.
                        IOUtils.closeQuietly(aux);
                    }
                }

                // A missing image or missing text gives an empty array rather than an exception.
                return trects;
            }

        };
    }

    /**
     * Computes diffs in both directions for two documents, at most once per ordered MD5 pair while
     * the cached entry lives.
     */
    public Pair<List<Diff>, List<Diff>> getDiffs(final IPagedDocTextMap before, final IPagedDocTextMap after)
    {
        try
        {
            return docDiffCache.get(new DiffKey(before.getMD5(), after.getMD5()),
                    new Callable<Pair<List<Diff>, List<Diff>>>()
                    {
                        @Override
                        public Pair<List<Diff>, List<Diff>> call() throws Exception
                        {
                            // One accumulator is passed to both conversions, so both position
                            // arrays are built against the same state.
                            ContentAccum<String> accum = new ContentAccum<String>();
                            LOG.debug("begin -- creating posContentArray for before version: " + before.getMD5());
                            List<Integer> beforeContent = before.toPosContentArray(accum);
                            LOG.debug("begin -- creating posContentArray for after version: " + after.getMD5());
                            List<Integer> afterContent = after.toPosContentArray(accum);

                            IDifferencer<Integer> diff = new ContextualDifferencer();

                            LOG.debug("begin -- calculating forward diffs " + before.getMD5() + "-->" + after.getMD5());
                            List<Diff> forwardDiffs = Lists.newArrayList(diff.computeDifferences(beforeContent, afterContent));

                            LOG.debug("begin -- calculating backward diffs " + after.getMD5() + "-->" + before.getMD5());
                            // The backward list is computed by swapping the inputs, not derived
                            // from the forward list.
                            List<Diff> backwardDiffs = Lists.newArrayList(diff.computeDifferences(afterContent, beforeContent));

                            LOG.debug("end -- returning diff pair for " + after.getMD5() + "-->" + before.getMD5());

                            return Pair.of(forwardDiffs, backwardDiffs);
                        }
                    });
        }
        catch (ExecutionException e)
        {
            // Guava wraps loader failures; the cause is rethrown unchanged if unchecked, and
            // otherwise wrapped in a RuntimeException by Throwables.propagate.
            throw Throwables.propagate(e.getCause());
        }
        catch (UncheckedExecutionException e)
        {
            throw Throwables.propagate(e.getCause());
        }
        catch (ExecutionError e)
        {
            // An Error thrown by the loader is rethrown as the original Error.
            throw Throwables.propagate(e.getCause());
        }
    }

    public IPagedDocTextMap loadPDTM(final Version v) throws IOException, NonDocumentException, BinaryFileConversionException
    {
        try
        {
            // The loader runs only on a cache miss for this MD5; it checks the version is a
            // document with at least one page, then builds the map with a page provider for this
            // version.
            IPagedDocTextMap pagedDocTextMap = pdtmCache.get(
                    v.getContentMD5(),
                    () -> {
                        if (!isDocument(v))
                            throw new NonDocumentException();

                        int pageCount = getPageCount(v);
                        // Zero or negative counts are rejected, so no map is cached for a document
                        // without pages.
                        if (pageCount <= 0)
                            throw new PageNotFoundException("Invalid number of pages " + pageCount + " for version " + v.getId());

                        LOG.debug("started docMap for version " + v.getId() + " with " + pageCount + " pages");
                        IPagedDocTextMap pdtm = LazyPagedDocTextMap.newPagedDocTextMap(v.getContentMD5(), newPageProvider(v), pageCount);
                        LOG.debug("finished docMap for version " + v.getId());

                        return pdtm;
                    }
            );

            // Last page provider wins: the cached map is keyed by content MD5 and may have been created
            // for another version, so bind it to the version requesting it now.
            pagedDocTextMap.updatePageProvider(newPageProvider(v));

            return pagedDocTextMap;
        }
        catch (ExecutionException e)
        {
            // Checked loader failures arrive here; IOException and BinaryFileConversionException
            // are rethrown as their own types, and anything else goes through
            // Throwables.propagate.
            Throwable cause = e.getCause();
            Throwables.propagateIfInstanceOf(cause, IOException.class);
            Throwables.propagateIfInstanceOf(cause, BinaryFileConversionException.class);
            throw Throwables.propagate(cause);
        }
        catch (UncheckedExecutionException e)
        {
            // NonDocumentException is unchecked, so when the loader throws it, it arrives wrapped
            // this way and is unwrapped to its own type here.
            Throwable cause = e.getCause();
            Throwables.propagateIfInstanceOf(cause, NonDocumentException.class);
            throw Throwables.propagate(cause);
        }
        catch (ExecutionError e)
        {
            throw Throwables.propagate(e.getCause());
        }
    }
}

package com.welvitro.ccollab.binary;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.collections.Pair;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PoolThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A service for processing document conversions concurrently and generating accompanying index
 * information.
 */
class DocumentConversionService {
  private static final Log LOG = LogFactory.getLog(DocumentConversionService.class);
  /**
   * Used when the thread property is missing, cannot be parsed, or is zero or negative.
   */
  private static final int DEFAULT_NUM_THREADS = 4;

  private final Collection<IBinaryFileConverterFactory> converterFactories;

  // A cache of conversion tasks keyed off (content MD5, zoom level).
  // MD5s should be unique, and we can reuse this cache for different
  // engines (as a side-effect, if there are duplicate engines, they'll
  // naturally share resources).
  private final ConcurrentMap<Pair<String, ZoomScale>, DocumentConversionFutureTask> conversionTasks;

  private final ExecutorService executorService;

  // Conversion tasks expire from the cache after this many seconds, so a conversion can be retried.
  private static final String RETRY_DELAY_PROPERTY = "com.welvitro.documentConversion.retry.delay.seconds";
  /**
   * 28800 seconds is 8 hours.
   */
  private static final String RETRY_DELAY_DEFAULT = "28800";

  DocumentConversionService(final Collection<IBinaryFileConverterFactory> factories) {
    converterFactories = new ArrayList<IBinaryFileConverterFactory>(factories);
    // A value of 0 or less falls back to the default below.
    int threads = NumberUtils.parseInteger(System.getProperty("com.welvitro.ccollab.binary.converter.threads"), DEFAULT_NUM_THREADS);
    if(threads <= 0) {
      threads = DEFAULT_NUM_THREADS;
    }
    LOG.info("Starting document conversion pool with " + threads + " threads.");
    executorService = Executors.newFixedThreadPool(threads, new PoolThreadFactory("document-converter"));

    /*
     * guava provides us with a builder to turn a cache into a
     * concurrent map whose entries expire after some duration.
     */
    conversionTasks = initializeconversionTasks();
  }

  /**
   * Build the map of conversion tasks, whose entries expire after the retry delay.
   *
   * @return a concurrent map view of the cache
   */
  private ConcurrentMap<Pair<String, ZoomScale>, DocumentConversionFutureTask> initializeconversionTasks() {
    // Entries expire a fixed time after insertion, regardless of how often they are read. Until
    // then, a finished or failed task keeps being returned for its key. After expiry, the next
    // request schedules a new conversion.
    Cache<Pair<String, ZoomScale>, DocumentConversionFutureTask> cache = CacheBuilder.newBuilder()
        .initialCapacity(30)
        .concurrencyLevel(16)
        .expireAfterWrite(getRetryDelaySeconds(), TimeUnit.SECONDS)
        .build();
    return cache.asMap();
  }

  /**
   * Parse the retry delay property
   *
   * @return the retry delay in seconds
   */
  private long getRetryDelaySeconds() {
    final String delay = System.getProperty(RETRY_DELAY_PROPERTY, RETRY_DELAY_DEFAULT);
    // -1 marks a parse failure. Zero is accepted as a valid delay.
    int secs = -1;
    try {
      secs = Integer.parseInt(delay);
    } catch(final NumberFormatException e) {}
    if(secs >= 0) {
      return secs;
    }

    LOG.warn("Couldn't parse option " + RETRY_DELAY_PROPERTY + "=" + delay + ". Using default: " + RETRY_DELAY_DEFAULT);
    return Integer.parseInt(RETRY_DELAY_DEFAULT);
  }

  /**
   * Count the number of pages in the document represented by the version.
   *
   * @param version a version
   * @return the number of pages in the version
   * @throws BinaryFileConversionException if the conversion failed
   */
  int getPageCount(final Version version) throws BinaryFileConversionException {
    if(getFactory(version) == null) {
      throw new BinaryFileConversionException("No converter available for version #" + version.getId(), null);
    }
    // Page counts always come from the 100% task, so counting and 100% conversion share one run.
    final DocumentConversionFutureTask task = getConversionTask(version, ZoomScale.ONEHUNDRED_PERCENT);
    return task.getPageCount();
  }

  /**
   * Check to see if the version of a document has a scalable conversion.  See
   * {@link IBinaryFileConverterFactory#isScalable()} for details.
   *
   * @param version a version to check for scalability
   * @return true if the version is known to be scalable
   * @see IBinaryFileConverterFactory#isScalable()
   */
  boolean isScalable(final Version version) {
    final IBinaryFileConverterFactory factory = getFactory(version);
    if(factory != null) {
      return factory.isScalable();
    }
    return false;
  }

  /**
   * Convert a document into pages and write them to the large object store.  Evaluates the
   * cache to see if such a conversion is already in progress. If so, blocks until the conversion is
   * finished.
   *
   * @param version a version representing a document of some sort
   * @param scale the zoom level of the conversion
   */
  void convertDocument(final Version version, final ZoomScale scale) throws BinaryFileConversionException {
    if(getFactory(version) == null) {
      throw new BinaryFileConversionException("No converter available for version #" + version.getId(), null);
    }
    final DocumentConversionFutureTask task = getConversionTask(version, scale);
    String failMessage = null;
    Throwable t = null;
    try {
      // Blocks until the task's run() has completed, or rethrows its failure.
      task.get();
      return;
    } catch(final CancellationException ce) {
      failMessage = "The conversion was canceled.";
      t = ce;
    } catch(final ExecutionException ee) {
      failMessage = "There was an exception during the file conversion: " + ee.getCause().getMessage();
      t = ee.getCause();
    } catch(final InterruptedException ie) {
      failMessage = "The conversion was interrupted.";
      t = ie;
    }

    // A failure containing this text is logged and thrown without the version prefix.
    if(!failMessage.contains("No Permission for converting page to image")) {
      failMessage = "Conversion failed for version #" + version.getId() + " " + version.getContentMD5() + "; " + failMessage;
    }
    LOG.error(failMessage, t);
    throw new BinaryFileConversionException(failMessage, t);
  }

  /**
   * Stop this service, orphaning any pending conversions.
   */
  void shutdown() {
    // TODO close all converters
    executorService.shutdownNow();
  }

  /**
   * Try to reach a conversion task. If not found, schedule a new one.
   *
   * @param version a version
   * @param scale the scale of the version
   * @return a conversion task
   */
  private DocumentConversionFutureTask getConversionTask(final Version version, final ZoomScale scale) {
    final String contentMD5 = version.getContentMD5();
    Pair<String, ZoomScale> taskKey = Pair.of(contentMD5, scale);

    // This fast path may race with another thread. The race is settled by putIfAbsent below.
    DocumentConversionFutureTask task = conversionTasks.get(taskKey);
    if(task != null) {
      // reuse task
      return task;
    }

    // no existing task, build a new one. first, for convenience, figure out
    // if we should force 100% scaling

    final IBinaryFileConverterFactory factory = getFactory(version);

    // if the factory doesn't support scaling, adjust the scaling to 100%
    if(!factory.isScalable() && (scale != ZoomScale.ONEHUNDRED_PERCENT)) {
      // if we're not 100% and we can't scale, force 100%
      taskKey = Pair.of(contentMD5, ZoomScale.ONEHUNDRED_PERCENT);
      // Non-scalable documents share the single 100% task for every requested scale.
      task = conversionTasks.get(taskKey);

      if(task != null) {
        // hooray, 100% task exists, so return it
        return task;
      }
    }

    // no task known? well then, make a new one
    final ILargeObjectStore store = version.getEngine().getLargeObjectStore();
    final String path = version.getFilePath();

    if(factory != null) {
      // create() forces 100% for non-scalable factories, which matches the adjusted key.
      task = DocumentConversionFutureTask.create(factory, store, path, contentMD5, scale);
    }

    // another thread may have registered a task for this key in the meantime; if so, use that one.
    DocumentConversionFutureTask result = conversionTasks.putIfAbsent(taskKey, task);

    // Only the thread whose insert won schedules its task. A losing thread discards its task
    // unscheduled, so each key is converted once per cache lifetime.
    if(result == null) {
      // the key wasn't in the map, so use the one we just set
      // let the executor execute the task
      result = task;
      // The executor calls DocumentConversionFutureTask.run(), which counts pages before
      // converting.
      executorService.execute(task);
    }

    return result;
  }

  /**
   * Look for a factory that can create a converter for the version of the file
   * given.
   *
   * @param version the version of some sort of document
   * @return a converter factory, or null if no factory can create a converter
   */
  private IBinaryFileConverterFactory getFactory(final Version version) {
    // The first matching factory wins, so the order of the collection matters.
    for(final IBinaryFileConverterFactory factory : converterFactories) {
      if(factory.apply(version)) {
        return factory;
      }
    }
    return null;
  }
}

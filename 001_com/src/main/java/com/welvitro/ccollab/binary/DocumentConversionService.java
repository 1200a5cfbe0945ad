/*
 * Schedules and tracks document conversions, at most one live task per pair of content MD5 and
 * zoom scale. Tasks live in the map view of a Guava cache whose entries expire a fixed delay after
 * being written, and they run on a fixed-size thread pool. getConversionTask is the single path
 * that looks up, retries or creates a task; the status methods call it without creating. A
 * converter factory is chosen as the first configured factory that accepts the version, and its
 * scalability decides whether requests for other scales collapse onto 100%.
 */
package com.welvitro.ccollab.binary;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.collections.Pair;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PoolThreadFactory;

import java.io.IOException;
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

public class DocumentConversionService {
	private static final Log LOG = LogFactory.getLog(DocumentConversionService.class);
	private static final int DEFAULT_NUM_THREADS = 4;
	private final Collection<IBinaryFileConverterFactory> converterFactories;
	/**
	 * Keyed by content MD5 rather than version, so versions with identical content share one task.
	 */
	private final ConcurrentMap<Pair<String, ZoomScale>, DocumentConversionFutureTask> conversionTasks;
	private final ExecutorService executorService;
	/**
	 * noAttemptsLeft compares with >, so a task stops retrying only after its counter reaches 4.
	 */
	private final Integer MAX_CONVERSION_ATTEMPTS = 3;
    //The number of seconds to retry after a failed conversion
    private static final String RETRY_DELAY_PROPERTY = "com.welvitro.documentConversion.retry.delay.seconds";
    private static final String RETRY_DELAY_DEFAULT = "28800"; // (8hrs * 60min/hr * 60 seconds/min) = 28800 seconds

	public DocumentConversionService(Collection<IBinaryFileConverterFactory> factories) {
		this.converterFactories = new ArrayList<>(factories);
		// A non-positive thread count falls back to 4.
		int threads = NumberUtils.parseInteger(
				System.getProperty("com.welvitro.ccollab.binary.converter.threads"),
				DEFAULT_NUM_THREADS);
		if (threads <= 0) {
			threads = DEFAULT_NUM_THREADS;
		}

		LOG.info("Starting document conversion pool with " + threads + " threads.");
		this.executorService = Executors.newFixedThreadPool(threads, new PoolThreadFactory("document-converter"));

		this.conversionTasks = initializeconversionTasks();
	}

    private ConcurrentMap<Pair<String, ZoomScale>, DocumentConversionFutureTask> initializeconversionTasks() {
        // Expiry after write bounds how long a task that used up its attempts keeps being
        // returned; once it expires, the next request creates a fresh task with a zero counter.
        Cache<Pair<String, ZoomScale>, DocumentConversionFutureTask> cache =
                CacheBuilder.newBuilder()
                        .initialCapacity(30)
                        .concurrencyLevel(16)
                        .expireAfterWrite(getRetryDelaySeconds(), TimeUnit.SECONDS)
                        .build();

        return cache.asMap();
    }

    /**
     * An unparsable value is mapped to -1 and, like any negative value, replaced by the default
     * 28800 seconds; zero passes the check and is used as given.
     */
    private long getRetryDelaySeconds() {
        String delay = System.getProperty(RETRY_DELAY_PROPERTY, RETRY_DELAY_DEFAULT);
        int secs;
        try {
            secs = Integer.parseInt(delay);
        } catch (NumberFormatException e) {
            secs = -1;
        }

        if (secs >= 0) {
            return secs;
        } else {
            LOG.warn("Couldn't parse option " + RETRY_DELAY_PROPERTY + "=" + delay + ". Using default: " + RETRY_DELAY_DEFAULT);
            return Integer.parseInt(RETRY_DELAY_DEFAULT);
        }
    }

    /**
     * Creates and starts the 100% task if needed, then blocks until its page count is known.
     */
    public int getPageCount(Version version) throws BinaryFileConversionException {
		if (getFactory(version) == null)
			throw new BinaryFileConversionException("No converter available for version #" + version.getId(), null);
		DocumentConversionFutureTask task = getConversionTask(version, ZoomScale.ONEHUNDRED_PERCENT, true);
		return task.getPageCount();
	}

	/**
	 * Never starts a conversion: returns null when no 100% task exists, otherwise blocks on that
	 * task's page count.
	 */
	public Integer getPageProcessedTotal(Version version) throws BinaryFileConversionException {
		DocumentConversionFutureTask task = getConversionTask(version, ZoomScale.ONEHUNDRED_PERCENT, false);
		if(task == null)
			return null;
		return task.getPageCount();
	}

	public Integer getPageProcessed(Version version) throws BinaryFileConversionException, IOException {
		DocumentConversionFutureTask task = getConversionTask(version, ZoomScale.ONEHUNDRED_PERCENT, false);
		if(task == null)
			return null;
		return task.getPageProcessed();
	}

	/**
	 * Returns the previous flag while storing the new value; false when no task exists.
	 */
	boolean isFirstAccessAfterFinishAndSet(Version version, boolean value) throws BinaryFileConversionException {
		DocumentConversionFutureTask task = getConversionTask(version, ZoomScale.ONEHUNDRED_PERCENT, false);
		if(task == null)
			return false ;
		return task.isFirstAccessAfterFinish().getAndSet(value);
	}

	boolean isScalable(Version version){
		IBinaryFileConverterFactory factory = getFactory(version);
		if (factory != null) return factory.isScalable();
		else return false;
	}


	@Deprecated
	void convertDocument(Version version, ZoomScale scale) throws BinaryFileConversionException{
		if (getFactory(version) == null)
			throw new BinaryFileConversionException("No converter available for version #" + version.getId(), null);
		DocumentConversionFutureTask task = getConversionTask(version, scale, true);
		String failMessage = null;
		Throwable t = null;
		try{
			task.get();
			return;
		} catch (CancellationException ce) {
			failMessage = "The conversion was canceled.";
			t = ce;
		} catch (ExecutionException ee) {
			failMessage = "There was an exception during the file conversion: " + ee.getCause().getMessage();
			t = ee.getCause();
		} catch (InterruptedException ie) {
			failMessage = "The conversion was interrupted.";
			t = ie;
		}
		// A message carrying the permission phrase is kept as is; any other message gets the
		// version id and content MD5 prepended.
		if(!failMessage.contains("No Permission for converting page to image"))
			failMessage = "Conversion failed for version #" + version.getId() + " " + version.getContentMD5() + "; "
					+ failMessage;

		LOG.error(failMessage, t);
		throw new BinaryFileConversionException(failMessage, t);
	}

	void shutdown(){
		// shutdownNow interrupts running conversions; the visitor's page methods detect this
		// through Thread.interrupted().
		this.executorService.shutdownNow();
	}
	//removes the conversion task for the version's content at the given scale
	public void removeConversionTask(Version version, ZoomScale scale){
		String contentMD5 = version.getContentMD5();
		Pair<String, ZoomScale> taskKey = Pair.of(contentMD5, scale);
		conversionTasks.remove(taskKey);
	}

	/**
	 * Synchronized so a lookup, retry decision and insert cannot interleave. Trace for a finished
	 * failed task: counter 0 becomes 1, the entry is removed and a new task starts with 1; counter
	 * 3 becomes 4, a warning is logged, the entry stays and putIfAbsent below returns the old task
	 * without rerunning it; counter already 4 returns the old task at once.
	 */
	public synchronized DocumentConversionFutureTask getConversionTask(Version version, ZoomScale scale, boolean createIfAbsent){
		int attempts = 0;
		String contentMD5 = version.getContentMD5();

		Pair<String, ZoomScale> taskKey = Pair.of(contentMD5, scale);
		DocumentConversionFutureTask task = conversionTasks.get(taskKey);
		if (task == null && !createIfAbsent) {
			return null;
		} else if (task != null) {
			// reuse a task that succeeded or is still running; otherwise retry while attempts remain
			if (task.isSuccess) {
				return task;
			}
			if (!task.isFinished) {
				return task;
			}
			if (!noAttemptsLeft(task)) {
				attempts = task.getConversionAttempts().addAndGet(1);
				if (noAttemptsLeft(task)) {
					LOG.warn("Max repeat count=" + Integer.valueOf(this.MAX_CONVERSION_ATTEMPTS) + " reached for " + task.getConversation().getConversionInfo());
				} else {
					conversionTasks.remove(taskKey);
				}
			} else {
				return task;
			}
		}

		IBinaryFileConverterFactory factory = getFactory(version);
		// A non-scalable factory converts only at 100%, so the request is redirected to that key,
		// and an existing task there is returned whatever its state.
		if ((factory != null) && !factory.isScalable() && (scale != ZoomScale.ONEHUNDRED_PERCENT)) {
			scale = ZoomScale.ONEHUNDRED_PERCENT;
			taskKey = Pair.of(contentMD5, scale);
			task = this.conversionTasks.get(taskKey);
			if (task != null) {
				return task;
			}
		}

		ILargeObjectStore store = version.getEngine().getLargeObjectStore();
		String path = version.getFilePath();

		// A task is built only when some factory accepted the version.
		if (factory != null) {
			task = DocumentConversionFutureTask.create(factory, store, path, contentMD5, scale, Integer.valueOf(attempts), version.getPageConverterFramework());
		}


		// Only the caller whose insert succeeds submits the task; otherwise the task already in
		// the map is returned and the new one is never run.
		DocumentConversionFutureTask result = this.conversionTasks.putIfAbsent(taskKey, task);

		if (result == null) {
			result = task;
			// The pool thread calls the task's run(), which computes the page count before
			// converting.
			this.executorService.execute(task);
		}

		return result;
	}

	private boolean noAttemptsLeft(DocumentConversionFutureTask task) {
		return task.getConversionAttempts().get() > this.MAX_CONVERSION_ATTEMPTS.intValue();
	}

	/**
	 * Factories are tried in the order of the collection given to the constructor; the first whose
	 * apply accepts the version wins, and null means none matched.
	 */
	public IBinaryFileConverterFactory getFactory(Version version) {

		for (IBinaryFileConverterFactory factory : this.converterFactories) {
			if (factory.apply(version)) {
				return factory;
			}
		}
		return null;
	}
	/**
	 * @return the conversionTasks
	 */
	public ConcurrentMap<Pair<String, ZoomScale>, DocumentConversionFutureTask> getConversionTasks() {
		// Returns the live map, so removals through it affect which tasks the service reuses.
		return conversionTasks;
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}
}

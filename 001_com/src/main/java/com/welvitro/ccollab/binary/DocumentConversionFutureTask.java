/*
 * Runs one document conversion as a FutureTask whose result is the page count. The page count is
 * computed first by an inner FutureTask; only then does the DocumentConversion callable push every
 * page through a CachePopulatingBinaryFileVisitor into the store. The task and its conversion
 * point at each other: create() links them before the task is handed out, and the conversion
 * writes the public status fields isSuccess, isFinished, totalTime and isFirstAccessAfterFinish,
 * which DocumentConversionService reads to decide whether to reuse or retry. One lazily built
 * converter, guarded by the conversion's monitor, is shared by the page count, the full conversion
 * and progress queries, and is closed when the conversion finishes.
 */
package com.welvitro.ccollab.binary;

import com.google.common.base.Throwables;
import com.google.common.io.Closeables;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.SystemGlobals;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocumentConversionFutureTask extends FutureTask<Integer> {
	private static final Log LOG = LogFactory.getLog(DocumentConversionFutureTask.class);
	private DocumentConversion conversion;

	/**
	 * Set by call() and by the failure path of run(); the service treats a task as reusable when
	 * it succeeded or has not finished.
	 */
	public boolean isSuccess = false;
	public boolean isFinished = false;
	/**
	 * Milliseconds spent in the last call(), measured in its finally block.
	 */
	public Long totalTime=0L;
	/**
	 * Number of earlier failed attempts for the same content and scale; create() seeds it and the
	 * service increments it before each retry.
	 */
	private  AtomicInteger conversionAttempts = new AtomicInteger(0);
	/**
	 * Set to true in onFinish; the service reads and resets it with getAndSet, so only the first
	 * status query after completion sees true.
	 */
	public AtomicBoolean isFirstAccessAfterFinish = new AtomicBoolean(false);

	public AtomicBoolean isFirstAccessAfterFinish(){
		return isFirstAccessAfterFinish;
	}

	/**
	 * Computed once on the pool thread at the start of run(); later get() calls return the stored
	 * count or rethrow the stored failure without recomputing.
	 */
	private FutureTask<Integer> pageCount = new FutureTask<Integer>(new Callable<Integer>() {

		@Override
		public Integer call() throws IOException {
			return conversion.getConverter().getPageCount();
		}
	});

	/**
	 * A factory that cannot scale always converts at 100%. The attempt count is added to the new
	 * counter so retries keep counting, and setTask must precede running because call() and
	 * onFinish dereference task.
	 */
	static DocumentConversionFutureTask create(IBinaryFileConverterFactory factory,
											   ILargeObjectStore store, String path, String contentMd5, ZoomScale scale,
											   Integer attempts, SystemGlobals.PageConverterFramework pageConverterFramework){
		ZoomScale converscale = scale;
		if (!factory.isScalable()) {
			converscale = ZoomScale.ONEHUNDRED_PERCENT;
		}
		DocumentConversion conversion = new DocumentConversion(factory, store, path, contentMd5, converscale, pageConverterFramework);
		DocumentConversionFutureTask task = new DocumentConversionFutureTask(conversion);
		task.getConversionAttempts().addAndGet(attempts);
		conversion.setTask(task);
		return task;
	}
	private DocumentConversionFutureTask(DocumentConversion conversion) {
		super(conversion);
		this.conversion = conversion;
	}

	/**
	 * Blocks until the page count exists. A BinaryFileConversionException cause is rethrown
	 * unchanged; any other cause goes through Guava's Throwables.propagate, which rethrows
	 * unchecked throwables and wraps checked ones in RuntimeException.
	 */
	public int getPageCount() throws BinaryFileConversionException{
		int out = 0;
		try {
			out = pageCount.get();
		} catch (InterruptedException e) {
			throw new BinaryFileConversionException("The conversion was interrupted.", e);
		} catch (ExecutionException e) {
			Throwables.propagateIfInstanceOf(e.getCause(), BinaryFileConversionException.class);
			throw Throwables.propagate(e.getCause());
		} catch (Exception e) {
			// Reached by other failures of get(), such as a CancellationException when the inner
			// task was cancelled.
			throw new BinaryFileConversionException("Fail to get page count in document task!", e);
		}
		return out;

	}

	/**
	 * Returns null once the conversion has finished; before that it asks the converter, building
	 * it if needed.
	 */
	public Integer getPageProcessed() throws BinaryFileConversionException, IOException {
		Integer out = 0;
		if (!isFinished) {
			out = conversion.getConverter().getPageProcessed();
		} else {
			out = null;
		}
		return out;
	}

	/**
	 * The page count is computed first on the pool thread. If it fails, the main conversion is not
	 * run. The task is marked finished and unsuccessful, the converter is closed, and the task
	 * completes with the failure, so callers waiting on get() receive it.
	 */
	public void run() {
		try {
			pageCount.run();
			// get() does not block here because run() has just completed the inner task; it
			// rethrows a page count failure as ExecutionException, which skips super.run().
			pageCount.get();
			super.run();
		} catch (InterruptedException | ExecutionException e) {
			LOG.error("Error on getting page count "+e);
			conversion.task.isSuccess = false;
			conversion.task.isFinished = true;
			conversion.onFinish();
			// The ExecutionException is unwrapped so callers of get() see the original page count
			// failure as the cause.
			setException(e instanceof ExecutionException ? e.getCause() : e);
		}
	}

	public DocumentConversion getConversation() {
		return conversion;
	}

	public  AtomicInteger getConversionAttempts() {
		return conversionAttempts;
	}


	/**
	 * Callable that performs the full conversion; its Integer result becomes the outer task's
	 * result.
	 */
	public static class DocumentConversion implements Callable<Integer> {
		private static final Log LOG = LogFactory.getLog(DocumentConversion.class);
		private final ILargeObjectStore store;
		private final String path;
		private final String contentMd5;
		private final IBinaryFileConverterFactory factory;
		private SystemGlobals.PageConverterFramework pageConverterFramework;
		private final ZoomScale scale;
		private IBinaryFileConverter converter;
		private  DocumentConversionFutureTask task;

		private CachePopulatingBinaryFileVisitor visitor;

		private DocumentConversion(IBinaryFileConverterFactory factory, ILargeObjectStore store, String path,
				String contentMd5, ZoomScale scale,SystemGlobals.PageConverterFramework pageConverterFramework) {
			this.factory = factory;
			this.store = store;
			this.path = path;
			this.contentMd5 = contentMd5;
			this.scale = scale;
			// The visitor is keyed by the content MD5, so pages and text become auxiliaries of the
			// stored content object.
			visitor = new CachePopulatingBinaryFileVisitor(store, contentMd5);
			this.pageConverterFramework = pageConverterFramework;
		}

		public void init() throws IOException{
			IBinaryFileConverter converter = getConverter();
			converter.init();
		}

		@Override
		public Integer call() throws Exception {
			LOG.info("Beginning " + getConversionInfo());
			// Flags are reset at start so the service sees the task as still running while this
			// call is in progress.
			task.isSuccess = false;
			task.isFinished = false;
			Long startTime = System.currentTimeMillis();
			try {
				IBinaryFileConverter converter = getConverter();
				converter.visitAllPages(visitor, scale);
				// The count is read after all pages are visited and returned as the task's result.
				int out = converter.getPageCount();
				task.isFinished = true;
				task.isSuccess = true;
				return out;
			} catch (Exception e) {
				LOG.error("Error occurred during  conversion for pdf to images, Please zip the files from the directory collaborator-content-cache/"+ contentMd5+" and send to Collaborator support team! ", e);
				task.isSuccess = false;
				task.isFinished = true;
				// Rethrowing lets FutureTask record the failure, so get() on the outer task throws
				// ExecutionException with this cause.
				throw e;
			}finally {
				// Runs on success and failure alike, so the converter is always closed through
				// onFinish once a run ends.
				task.totalTime = (System.currentTimeMillis()-startTime);
				onFinish();
			}
		}

		/**
		 * Closing happens before the first-access flag is set, and a close failure is only
		 * printed, so the flag and the final log line are reached either way.
		 */
		private void onFinish(){
			LOG.info("Close file!");
			try {
				close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			task.isFirstAccessAfterFinish.set(true);
			if(task.isSuccess){
				LOG.info("Finished: " + getConversionInfo());
			}else{
				LOG.error("Error occurred during " + getConversionInfo());
			}
		}

		private void setTask( DocumentConversionFutureTask task){
			this.task = task;
		}
		/**
		 * Converts a single page with the same visitor and scale; after close() this builds a
		 * fresh converter through getConverter.
		 */
		public void convertPage(int page) throws IOException, BinaryFileConversionException {
			IBinaryFileConverter converter = getConverter();
			converter.visitPage(visitor, page, scale);
		}

		public String getConversionInfo() {
			String conversionInfo = "conversion of content: ".concat(contentMd5).concat(", scale: ")
					.concat(scale.getLabel())
					.concat(", path: ")
					.concat(path);
			return conversionInfo;
		}

		public String getContentMd5() {
			return contentMd5;
		}

		/**
		 * Checks on every call that the content is still in the store, then creates the converter
		 * from the stored file on first use. Synchronization makes concurrent callers share one
		 * instance; a factory returning null becomes an exception.
		 */
		private synchronized IBinaryFileConverter getConverter() throws BinaryFileConversionException, IOException {
			if (!store.exists(contentMd5)) {
				throw new BinaryFileConversionException("Version content (MD5 " + contentMd5
						+ ") missing from content cache");
			}
			if (null == converter) {
				LOG.info("Version content (MD5 " + contentMd5 + "} will be converted with " + pageConverterFramework.name());
				converter = factory.createConverter(store.loadFromFile(contentMd5), pageConverterFramework);
			}
			if (null == converter) {
				throw new BinaryFileConversionException("Unable to create converter for " + this.path);
			}
			return converter;
		}

		synchronized void close() throws IOException {
			// nothing to close if the converter was never created
			if (converter == null) {
				return;
			}
			converter.onFinish();
			// With swallowIOException set to true, Guava's Closeables.close logs and suppresses an
			// IOException from close.
			Closeables.close(converter, true);
			// Clearing the field lets a later getConverter call build a new converter.
			converter = null;
		}

		public String getPath() {
			return path;
		}
	}

}

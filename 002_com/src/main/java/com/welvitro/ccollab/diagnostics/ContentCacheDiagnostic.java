/*
 * Checks the engine's large object store without changing it, as two tests: one reports whether
 * the store exists, the other rehashes every entry. The second test collects each problem into a
 * list: a key that is not a valid MD5, a key with no content, or content whose hash differs from
 * its key. It then reports one failure listing them all, or one success with the count scanned.
 * Unlike the cleanup diagnostic, nothing is deleted.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.util.Hashing;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class ContentCacheDiagnostic extends AbstractTestDiagnostic
{

	@Override
	public String getTitle()
	{
		return "Content Cache Integrity Check";
	}

	@Override
	public String getDescription()
	{
		return "Ensures the on-disk file content cache is present, readable, and " +
			   "that all content therein is properly indexed.";
	}
	
	public ContentCacheDiagnostic()
	{
		getTests().add( new IDiagnosticTest() {
		    @Override
		    public String getTitle() { return "Found data store"; }
		    @Override
		    public void run(IDiagnosticRunner runner, IProgressMonitor progress) throws Throwable {
			    ILargeObjectStore store = runner.getEngine().getLargeObjectStore();
			    // Reports failure with a generic message when the engine has no store, otherwise
			    // success with the store's description.
			    if (store == null)
				    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.FAILURE, "internal error");
			    else
				    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.SUCCESS, store.getStoreInfo());
		    }
	    });
		getTests().add( new IDiagnosticTest() {
		    @Override
		    public String getTitle()
		    {
			    return "File content matches expected MD5 sums";
		    }

		    @Override
		    public void run(IDiagnosticRunner runner, IProgressMonitor progress) throws Throwable {
			    progress.beginTask(getTitle(), 100);
			    ILargeObjectStore store = runner.getEngine().getLargeObjectStore();
			    if (store == null) {
				    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.FAILURE, "internal error");
				    return;
			    }
			    ILargeObjectStore.IObjectSummary estimate = store.getObjectSummaryEstimate();
			    // 10 of the 100 units cover the store lookup and estimate; the other 90 go to the
			    // scan sub-monitor.
			    progress.worked(10);
			    if (estimate.getNumObjects() == 0) {
				    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.FAILURE, "0 files found in content cache");
				    return;
			    }

			    // Declared final so the anonymous visitor can add to it.
			    final ArrayList<String> failures = new ArrayList<String>();
			    IProgressMonitor listProgress = new SubProgressMonitor(progress, 90);
			    // An AtomicInteger serves as a mutable counter the visitor can reach. It counts
			    // every visit, including bad names and missing content, so the report uses the
			    // real count rather than the estimate.
			    final AtomicInteger numVisited = new AtomicInteger(0);
			    // The scan total is five times the estimate; for example, an estimate of 200 gives
			    // 1000 units.
			    listProgress.beginTask("Scanning content", estimate.getNumObjects() * 5);
			    store.accept(new ILargeObjectStore.ILargeObjectVisitor() {
				    @Override
				    public boolean visit(String md5) throws IOException {
					    // Keys that are not valid MD5 strings are recorded as failures without
					    // being loaded.
					    if (Hashing.isValidMd5(md5)) {
						    String computedMd5;
						    InputStream stream = null;
						    try {
							    stream = store.load(md5);
							    if (stream == null) {
								    failures.add("File listed as "+md5+" is not present, file may have been archived");
								    numVisited.incrementAndGet();
								    listProgress.worked(4);
								    Thread.yield();
								    return true;
							    }
							    // Reads the whole content into a byte array before hashing, so
							    // each entry is held in memory in full.
							    computedMd5 = Hashing.getMD5(IOUtils.toByteArray(stream));
						    } finally {
							    if (stream != null)
								    stream.close();
						    }
						    // A mismatch is only recorded; the entry stays in the store.
						    if (!md5.equals(computedMd5))
							    failures.add("File listed as "+md5+" actually computes to " + computedMd5);
					    } else
						    failures.add('\''+md5+"' is not a valid cache file name.");

					    numVisited.incrementAndGet();
					    listProgress.worked(4);
					    Thread.yield();
					    return true;
				    }
			    });
			    listProgress.done();
			    // For example, 3 failures among 200 visited entries reports "3 files out of 200
			    // didn't match:" followed by each message on its own line.
			    if (failures.size() > 0) {
				    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.FAILURE,
						    failures.size() + " files out of "+numVisited.get()+" didn't match:\n\n" +
								    StringUtils.join(failures.iterator(), "\n"));
			    } else {
				    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.SUCCESS,
						    numVisited.get() + " files scanned");
			    }
			    progress.done();
		    }
	    });
	}
}

/*
 * Walks every entry in the engine's large object store, rehashes its content and deletes any entry
 * whose MD5 does not match its key. Each finding is reported to the runner as a separate
 * completion. Missing content is reported but not deleted. Progress is split into 1 unit for the
 * store lookup, 9 for the estimate and 90 for the scan, out of 100.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.util.Hashing;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class ContentCacheCleanupDiagnostic extends AbstractTestDiagnostic {


	@Override
	public String getTitle() {
		return "Content Cache Cleanup";
	}

	@Override
	public String getDescription() {
		return "Deletes improperly indexed content from the on-disk content cache";
	}

	public ContentCacheCleanupDiagnostic() {
		getTests().add(new IDiagnosticTest() {
			@Override
			public String getTitle() {
				return "Remove invalid content";
			}

			@Override
			public void run(final IDiagnosticRunner runner, IProgressMonitor progress) throws Throwable {
				progress.beginTask("Remove invalid content", 100);
				final ILargeObjectStore store = runner.getEngine().getLargeObjectStore();
				progress.worked(1);
				if (store == null) {
					// With no store there is nothing to scan, so the test reports failure and
					// stops after 1 of its 100 units.
					runner.registerDiagnosticCompletion("Internal Error", IDiagnosticRunner.Result.FAILURE, "Failed to find Large Object Store");
					return;
				}
				runner.registerDiagnosticCompletion("Found large content store", IDiagnosticRunner.Result.SUCCESS,
						store.getStoreInfo());

				ILargeObjectStore.IObjectSummary estimate = store.getObjectSummaryEstimate();
				progress.worked(9);
				// An estimate of zero ends the test as a failure, without visiting the store.
				if (estimate.getNumObjects() == 0) {
					runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.FAILURE, "0 files found in content cache");
					return;
				}
				runner.registerDiagnosticCompletion("Found content", IDiagnosticRunner.Result.SUCCESS, "Found about " + estimate.getNumObjects() + " MD5s");

				IProgressMonitor visitorProgress = new SubProgressMonitor(progress, 90);
				// Each object weighs 4 units, with 3 after hashing and 1 after comparison; missing
				// content takes 4. An estimate of 200 objects gives 800 units.
				visitorProgress.beginTask("Validating content", estimate.getNumObjects() * 4);
				store.accept(new ILargeObjectStore.ILargeObjectVisitor() {
					@Override
					public boolean visit(String md5) throws IOException {
						String actualMD5;
						InputStream stream = null;
						try {
							// A null stream means the key has no content; it is reported, charged
							// its full 4 units and skipped.
							stream = store.load(md5);
							if (stream == null) {
								runner.registerDiagnosticCompletion("Failed to find content for " + md5, IDiagnosticRunner.Result.FAILURE, "No content for " + md5 + ", file possibly archived");
								visitorProgress.worked(4);
								Thread.yield();
								return true;
							}
							actualMD5 = Hashing.getMD5(stream);
						} finally {
							if (stream != null)
								stream.close();
						}
						visitorProgress.worked(3);
						if (!md5.equals(actualMD5)) {
							// Deletes only entries whose content hashes to something other than
							// their key; matching entries are left as they are.
							store.delete(md5);
							runner.registerDiagnosticCompletion("Deleted invalid content for " + md5, IDiagnosticRunner.Result.FAILURE, "Actual MD5 was " + actualMD5);
						}
						visitorProgress.worked(1);
						Thread.yield();
						// Returns true on every path, including missing content.
						return true;
					}
				});
				visitorProgress.done();
				progress.done();
			}
		});
	}
}

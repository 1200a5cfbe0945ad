/*
 * Walks every entry in the large-object content store, rehashes its content and deletes entries
 * whose MD5 differs from their key. Progress is split into 1 unit for finding the store, 9 for the
 * size estimate and 90 for the walk. The walk gets its own sub-monitor sized from the estimate.
 * Each problem and each deletion is reported as a separate FAILURE entry, and the step stops early
 * if there is no store or the estimate is zero.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.util.Hashing;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class ContentCacheCleanupDiagnostic extends AbstractTestDiagnostic
{
    @Override
    public String getTitle()
    {
        return "Content Cache Cleanup";
    }

    @Override
    public String getDescription()
    {
        return "Deletes improperly indexed content from the on-disk content cache";
    }

    public ContentCacheCleanupDiagnostic()
    {
        getTests().add(new IDiagnosticTest()
        {
            @Override
            public final String getTitle()
            {
                return "Remove invalid content";
            }

            @Override
            public void run(IDiagnosticRunner runner, IProgressMonitor progress) throws Throwable
            {
                // These 100 units are spent as 1 + 9 + 90 by the calls that follow.
                progress.beginTask("Remove invalid content", 100);

                final ILargeObjectStore store = runner.getEngine().getLargeObjectStore();
                progress.worked(1);
                if (store == null)
                {
                    runner.registerDiagnosticCompletion("Internal Error", IDiagnosticRunner.Result.FAILURE, "Failed to find Large Object Store");
                    return;
                }
                else
                {
                    // Registering here means the base class adds no automatic success for this
                    // step.
                    runner.registerDiagnosticCompletion("Found large content store", IDiagnosticRunner.Result.SUCCESS, store.getStoreInfo());
                }

                ILargeObjectStore.IObjectSummary estimate = store.getObjectSummaryEstimate();
                progress.worked(9);
                // An empty estimate ends the step, since there is nothing to validate.
                if (estimate.getNumObjects() == 0)
                {
                    // getTitle() here is this step's title, "Remove invalid content".
                    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.FAILURE, "0 files found in content cache");
                    return;
                }
                else
                {
                    runner.registerDiagnosticCompletion("Found content", IDiagnosticRunner.Result.SUCCESS, "Found about "
                            + estimate.getNumObjects() + " MD5s");
                }

                final IProgressMonitor visitorProgress = new SubProgressMonitor(progress, 90);
                // Budget is 4 units per estimated object, as each visit spends 4. The count is
                // only an estimate, so the total may not match the work done.
                visitorProgress.beginTask("Validating content", estimate.getNumObjects() * 4);
                store.accept(new ILargeObjectStore.ILargeObjectVisitor()
                {
                    @Override
                    public boolean visit(String md5) throws IOException
                    {
                        String actualMD5;
                        InputStream stream = null;
                        try
                        {
                            stream = store.load(md5);
                            // A missing stream is reported but not deleted, and the visit still
                            // spends all 4 of its units.
                            if (stream == null)
                            {
                                runner.registerDiagnosticCompletion("Failed to find content for " + md5, IDiagnosticRunner.Result.FAILURE,
                                        "No content for " + md5 + ", file possibly archived");
                                visitorProgress.worked(4);
                                // Yields between entries so a long walk leaves other threads time
                                // to run.
                                Thread.yield();
                                return true;
                            }
                            // The hash is computed from the stream itself, without reading it all
                            // into memory first.
                            actualMD5 = Hashing.getMD5(stream);
                        }
                        finally
                        {
                            // The stream is closed even when hashing throws; that exception then
                            // ends the whole step.
                            if (stream != null)
                            {
                                stream.close();
                            }
                        }
                        // Three units for loading and hashing, and the final one after the
                        // compare, add up to the 4 per entry.
                        visitorProgress.worked(3);
                        if (!md5.equals(actualMD5))
                        {
                            // The entry is deleted before it is reported, and the report uses
                            // FAILURE so each removal stands out.
                            store.delete(md5);
                            runner.registerDiagnosticCompletion("Deleted invalid content for " + md5, IDiagnosticRunner.Result.FAILURE,
                                    "Actual MD5 was " + actualMD5);
                        }
                        visitorProgress.worked(1);
                        Thread.yield();
                        return true;
                    }
                });
                visitorProgress.done();

                progress.done();
            }
        });
    }
}

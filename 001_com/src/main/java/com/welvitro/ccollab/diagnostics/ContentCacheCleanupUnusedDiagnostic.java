/*
 * Looks for content-store files that no review uses any more and deletes them, in two steps. The
 * first step only reports whether the store is reachable. The second step walks every entry and
 * lets the engine's deleteUnusedFile decide, delete and count, through a shared failure list and
 * two counters. The step ends with one summary entry: a failure listing the undeletable files, or
 * a success with deleted and scanned counts.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.ILargeObjectStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * A class that may be used as a {@link IDiagnostic} to invoke a check and cleanup for unused content of large object file store
 */
public class ContentCacheCleanupUnusedDiagnostic extends AbstractTestDiagnostic
{

    @Override
    public String getTitle()
    {
        return "Content Cache Cleanup Unused";
    }

    @Override
    public String getDescription()
    {
        return "Deletes content cache files that are not used anymore in any review.";
    }

    public ContentCacheCleanupUnusedDiagnostic()
    {
        getTests().add(new IDiagnosticTest()
        {
            @Override
            public final String getTitle()
            {
                return "Found data store";
            }

            @Override
            public void run(IDiagnosticRunner runner, IProgressMonitor progress) throws Throwable
            {
                final ILargeObjectStore store = runner.getEngine().getLargeObjectStore();
                if (store == null)
                {
                    // A missing store is recorded but does not end the diagnostic; the second step
                    // checks again.
                    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.FAILURE, "Content cache inaccessible.");
                }
                else
                {
                    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.SUCCESS, store.getStoreInfo());
                }
            }
        });
        getTests().add(new IDiagnosticTest()
        {
            @Override
            public final String getTitle()
            {
                return "Deleting content cache files that are not used anymore";
            }

            @Override
            public void run(IDiagnosticRunner runner, IProgressMonitor progress) throws Throwable
            {
                // 10 units go to the estimate and 90 to the scan.
                progress.beginTask(getTitle(), 100);
                final ILargeObjectStore store = runner.getEngine().getLargeObjectStore();
                if (store == null)
                {
                    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.FAILURE, "Content cache inaccessible.");
                    return;
                }
                ILargeObjectStore.IObjectSummary estimate = store.getObjectSummaryEstimate();
                progress.worked(10);
                // A zero estimate ends the step with a failure before any scanning.
                if (estimate.getNumObjects() == 0)
                {
                    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.FAILURE, "0 files found in content cache");
                    return;
                }

                // The engine adds to this list and to the counters inside each visit; they are
                // final so the anonymous visitor can capture them.
                final List<String> failures = new ArrayList<String>();
                final IProgressMonitor listProgress = new SubProgressMonitor(progress, 90);
                // AtomicInteger serves as a mutable counter the engine can update through its
                // parameters.
                final AtomicInteger numVisited = new AtomicInteger(0);
                final AtomicInteger numDeleted = new AtomicInteger(0);
                // The budget is 5 units per estimated object, while each visit reports 4. Because
                // the count is an estimate, listProgress.done() settles whatever is left.
                listProgress.beginTask("Scanning content", estimate.getNumObjects() * 5);

                store.accept(new ILargeObjectStore.ILargeObjectVisitor()
                {
                    @Override
                    public boolean visit(String md5) throws IOException
                    {
                        // The engine decides for each MD5 whether it is unused, and it updates
                        // failures, numVisited and numDeleted.
                        runner.getEngine().deleteUnusedFile(md5, failures, numVisited, numDeleted, store);
                        listProgress.worked(4);
                        Thread.yield();
                        return true;
                    }
                });
                listProgress.done();


                // If any file could not be deleted, the whole step fails, even when others were
                // removed.
                if (failures.size() > 0)
                {
                    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.FAILURE,
                            failures.size() + " files out of " + numVisited.get() + " are not used anymore but can't be deleted for some reasons:\n\n" +
                                    StringUtils.join(failures.iterator(), "\n"));
                }
                else
                {
                    // For example, "3 files were deleted from 120 files scanned".
                    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.SUCCESS, numDeleted.get() + " files were deleted from " + numVisited.get() + " files scanned");
                }
                progress.done();
            }
        });
    }
}

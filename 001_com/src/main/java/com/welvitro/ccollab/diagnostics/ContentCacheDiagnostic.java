/*
 * Checks the content store without changing it, in two steps: first that the store is reachable,
 * then that every entry's content hashes to its MD5 key. The second step collects every problem in
 * one list and reports a single summary entry. That entry is a failure with one line per problem,
 * or a success with the number of files scanned. Entry names that are not valid MD5 strings are
 * flagged without loading them.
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
        return "Ensures the on-disk file content cache is present, readable, and that all content therein is properly indexed.";
    }

    public ContentCacheDiagnostic()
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
                    // A missing store is recorded here, and the second step repeats the check
                    // before scanning.
                    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.FAILURE, "internal error");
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
                return "File content matches expected MD5 sums";
            }

            @Override
            public void run(IDiagnosticRunner runner, IProgressMonitor progress) throws Throwable
            {
                // The 100 units split into 10 for the estimate and 90 for the scan.
                progress.beginTask(getTitle(), 100);
                final ILargeObjectStore store = runner.getEngine().getLargeObjectStore();
                if (store == null)
                {
                    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.FAILURE, "internal error");
                    return;
                }
                ILargeObjectStore.IObjectSummary estimate = store.getObjectSummaryEstimate();
                progress.worked(10);
                // No scan runs when the estimate is zero; the step fails immediately.
                if (estimate.getNumObjects() == 0)
                {
                    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.FAILURE, "0 files found in content cache");
                    return;
                }

                final ArrayList<String> failures = new ArrayList<String>();
                final IProgressMonitor listProgress = new SubProgressMonitor(progress, 90);
                final AtomicInteger numVisited = new AtomicInteger(0);
                // Five units are budgeted per estimated object and each visit reports 4;
                // listProgress.done() finishes the remainder.
                listProgress.beginTask("Scanning content", estimate.getNumObjects() * 5);
                store.accept(new ILargeObjectStore.ILargeObjectVisitor()
                {
                    @Override
                    public boolean visit(String md5) throws IOException
                    {
                        // Malformed names are reported without opening them, yet they still count
                        // as visited below.
                        if (!Hashing.isValidMd5(md5))
                        {
                            failures.add('\'' + md5 + "' is not a valid cache file name.");
                        }
                        else
                        {
                            InputStream stream = null;
                            String computedMd5;
                            try
                            {
                                stream = store.load(md5);
                                // A missing file adds a failure, counts as visited and spends its
                                // full 4 units before returning.
                                if (stream == null)
                                {
                                    failures.add("File listed as " + md5 + " is not present, file may have been archived");
                                    numVisited.incrementAndGet();
                                    listProgress.worked(4);
                                    Thread.yield();
                                    return true;
                                }
                                // The whole content is read into a byte array before hashing, so
                                // memory use grows with the largest file.
                                computedMd5 = Hashing.getMD5(IOUtils.toByteArray(stream));
                            }
                            finally
                            {
                                // The stream is closed even if reading or hashing throws; that
                                // exception ends the step.
                                if (stream != null)
                                {
                                    stream.close();
                                }
                            }
                            // A mismatch is only recorded here; the cleanup diagnostic is the one
                            // that deletes.
                            if (!md5.equals(computedMd5))
                            {
                                failures.add("File listed as " + md5 + " actually computes to " + computedMd5);
                            }
                        }
                        numVisited.incrementAndGet();
                        listProgress.worked(4);
                        Thread.yield();
                        return true;
                    }
                });
                listProgress.done();

                // For example, 2 problems among 50 entries give "2 files out of 50 didn't match:"
                // followed by the two lines.
                if (failures.size() > 0)
                {
                    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.FAILURE,
                            failures.size() + " files out of " + numVisited.get() + " didn't match:\n\n" + StringUtils.join(failures.iterator(), "\n"));
                }
                else
                {
                    runner.registerDiagnosticCompletion(getTitle(), IDiagnosticRunner.Result.SUCCESS, numVisited.get() + " files scanned");
                }
                progress.done();
            }
        });
    }
}

/*
 * Provides one test that walks every object in the engine's large object store. For each object it
 * re-hashes the content and deletes the object when its MD5 differs from the key it is stored
 * under, reporting each deletion as a failure. Before the walk it reports the store info and an
 * estimated object count. It returns early when no store is found or the estimate is zero.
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
	public ContentCacheCleanupDiagnostic()
	{

		getTests().add(
				new IDiagnosticTest()
				{
					@Override
					public String getTitle()
					{
						return "Remove invalid content";
					}

					@Override
					public void run(IDiagnosticRunner runner,
							IProgressMonitor i_monitor2) throws Throwable
					{
						// Progress splits as 1 for finding the store, 9 for the estimate and 90
						// for the walk.
						i_monitor2.beginTask("Remove invalid content", 100);
						
						final ILargeObjectStore store = runner.getEngine().getLargeObjectStore();
						i_monitor2.worked(1);
						
						if (null == store)
						{
							runner.registerDiagnosticCompletion("Internal Error", false, "Failed to find Large Object Store");
							
							return;
						}
						runner.registerDiagnosticCompletion("Found large content store", true, store.getStoreInfo());
						
						final ILargeObjectStore.IObjectSummary	estimate = store.getObjectSummaryEstimate();
						i_monitor2.worked(9);
						
						// A zero estimate is reported as a failure and the walk is skipped.
						if (0 == estimate.getNumObjects())
						{
							runner.registerDiagnosticCompletion(getTitle(), false, "0 files found in content cache");
							
							return;
						}
						
						runner.registerDiagnosticCompletion("Found content", true, "Found about " + estimate.getNumObjects() + " MD5s");
						
						final IProgressMonitor visitorProgress = new SubProgressMonitor(i_monitor2, 90);
						// With an estimate of 50 objects the walk has 250 units; each visit adds 3
						// after hashing and 1 after the check, 4 per object.
						visitorProgress.beginTask("Validating content", estimate.getNumObjects() * 5);
						
						store.accept(new ILargeObjectStore.ILargeObjectVisitor() {
							@Override
							public boolean visit(String i_md5) throws IOException
							{
								final String actualMD5; 
								
								// The stream is closed in finally even when loading or hashing
								// throws; such an IOException then leaves visit.
								InputStream in = null;
								try
								{
									in = store.load(i_md5);
									actualMD5 = Hashing.getMD5(in);
								}
								finally
								{
									if (null != in)
									{
										in.close();
									}
								}
								
								visitorProgress.worked(3);
								
								// The object is deleted before the deletion is reported, and the
								// report carries the hash actually computed.
								if (!i_md5.equals(actualMD5))
								{
									store.delete(i_md5);
									
									runner.registerDiagnosticCompletion("Deleted invalid content for " + i_md5,
																		 false,
																		 "Actual MD5 was " + actualMD5);
								}

								visitorProgress.worked(1);
								
								// Lets other threads run between objects during a long walk.
								Thread.yield();
								
								return true;
							}
						});

						visitorProgress.done();
						i_monitor2.done();
					}
				});
	}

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
	
}

/*
 * Defines two read-only tests over the engine's large object store. The first only reports whether
 * the store exists. The second reads every stored object and checks that its key is a valid MD5
 * that matches the hash of its content. Mismatches and invalid keys are gathered during the walk
 * and reported together as one failure with the number of objects visited. A walk with no
 * mismatches reports success with that number.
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
	public ContentCacheDiagnostic()
	{
		getTests().add(
				new IDiagnosticTest()
				{
					@Override
					public String	getTitle()
					{
						return "Found data store";
					}

					@Override
					public void	run(IDiagnosticRunner i_runner, IProgressMonitor i_monitor)	throws Throwable
					{
						ILargeObjectStore store = i_runner.getEngine().getLargeObjectStore();
						
						// A missing store is reported as a failure; otherwise the store info is
						// the success comment.
						if (null == store)
						{
							i_runner.registerDiagnosticCompletion(	getTitle(),
																	false,
																	"internal error");
						}
						else
						{
							i_runner.registerDiagnosticCompletion(	getTitle(),
																	true,
																	store.getStoreInfo());
						}
					}
				});
		
		getTests().add(
				new IDiagnosticTest()
				{
					@Override
					public String	getTitle()
					{
						return "File content matches expected MD5 sums";
					}

					@Override
					public void	run(IDiagnosticRunner i_runner, IProgressMonitor i_monitor)	throws Throwable
					{
						i_monitor.beginTask(getTitle(), 100);
						
						ILargeObjectStore store		= i_runner.getEngine().getLargeObjectStore();
						
						if (null == store)
						{
							i_runner.registerDiagnosticCompletion(	getTitle(),
																	false,
																	"internal error");
							
							return;
						}
						
						ILargeObjectStore.IObjectSummary	estimate	= store.getObjectSummaryEstimate();
						
						i_monitor.worked(10);
						
						// An empty estimate counts as a failure and the walk is skipped.
						if (0 == estimate.getNumObjects())
						{
							i_runner.registerDiagnosticCompletion(	getTitle(),
																	false,
																	"0 files found in content cache");
							
							return;
						}
						
						// Final so the anonymous visitor can append to it; all failures are
						// reported at once after the walk.
						final ArrayList<String>	failures	= new ArrayList<String>();
						
						final IProgressMonitor	listProgress	= new SubProgressMonitor(i_monitor, 90);
						// Holds a count the anonymous visitor can change; it counts objects
						// actually visited, which may differ from the estimate.
						final AtomicInteger		numVisited		= new AtomicInteger(0);
						
						// With an estimate of 40 objects this is 200 units, of which each visit
						// adds 4.
						listProgress.beginTask("Scanning content", estimate.getNumObjects() * 5);
						
						store.accept(new ILargeObjectStore.ILargeObjectVisitor() {
							@Override
							public boolean	visit(String i_md5) throws IOException
							{
								// Keys that are not valid MD5 strings are never loaded, only
								// recorded as failures.
								if (Hashing.isValidMd5(i_md5))
								{
									InputStream	stream	= null;
									
									String	computedMd5	= "";
									
									try
									{
										stream = store.load(i_md5);
										
										// The whole object is read into a byte array before
										// hashing.
										computedMd5	= Hashing.getMD5(IOUtils.toByteArray(stream));
									}
									finally
									{
										if (null != stream)
										{
											stream.close();
										}
									}
									
									if (!i_md5.equals(computedMd5))
									{
										failures.add("File listed as " + i_md5 + " actually computes to " + computedMd5);
									}
								}
								else
								{
									failures.add('\'' + i_md5 + "' is not a valid cache file name.");
								}

								// Counted for valid and invalid keys alike, so it is the total in
								// the failure message.
								numVisited.incrementAndGet();
								listProgress.worked(4);
								
								Thread.yield();
								
								return true;
							}
						});

						listProgress.done();

						// For example 3 bad objects out of 120 give "3 files out of 120 didn't
						// match:" followed by one line per failure.
						if (failures.size() > 0)
						{
							i_runner.registerDiagnosticCompletion(	getTitle(),
																	false,
																	failures.size() + " files out of " + numVisited.get() + " didn't match:\n\n" + StringUtils.join(failures.iterator(), "\n"));
						}
						else
						{
							i_runner.registerDiagnosticCompletion(	getTitle(), true, numVisited.get() + " files scanned");
						}

						i_monitor.done();
					}
				});
	}
	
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

}

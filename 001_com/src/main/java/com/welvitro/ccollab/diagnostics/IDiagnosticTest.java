package com.welvitro.ccollab.diagnostics;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A single step added through AbstractTestDiagnostic.getTests(). Its run may throw any Throwable.
 */
public interface IDiagnosticTest
{
	/**
	 * Get title of test.
	 *
	 * @return The title of the test.
	 */
	public String getTitle();


	/**
	 * Run this test.
	 *
	 * @param runner Interface used to run the test.
	 * @param progress A progress monitor which can be used to display progress.
	 */
	public void run( IDiagnosticRunner runner, IProgressMonitor progress ) throws Throwable;
}

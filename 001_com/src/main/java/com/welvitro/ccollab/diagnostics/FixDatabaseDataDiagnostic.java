/*
 * Runs one test that asks the engine to repair out-of-range data, passing the runner for
 * reporting. The test's title reads as a completion message.
 */
package com.welvitro.ccollab.diagnostics;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Diagnostic to fix problems in the database data.
 */
public class FixDatabaseDataDiagnostic extends AbstractTestDiagnostic
{
	@Override
	public String getTitle()
	{
		return "Fix Database Data";
	}


	@Override
	public String getDescription()
	{
		return "Looks for invalid data in the database and fixes the data to be inside allowable ranges.";
	}


	public FixDatabaseDataDiagnostic()
	{
		getTests().add( new IDiagnosticTest()
		{
			public String getTitle()
			{
				return "Fixed!  Try running again to ensure the fixes worked.";
			}


			public void run( IDiagnosticRunner runner, IProgressMonitor progress ) throws Throwable
			{
				// Nothing is registered here. The runner hears only what fixDatabaseData reports.
				runner.getEngine().fixDatabaseData( runner );
			}
		} );
	}

}

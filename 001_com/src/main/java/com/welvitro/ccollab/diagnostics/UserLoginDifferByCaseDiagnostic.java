package com.welvitro.ccollab.diagnostics;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Diagnostic to fix duplicate user issues caused by two users having the same login except for case.
 *
 */
public class UserLoginDifferByCaseDiagnostic extends AbstractTestDiagnostic
{
	@Override
	public String getTitle()
	{
		return "Fix Duplicate Users Differing By Case";
	}


	@Override
	public String getDescription()
	{
		return "Looks for users whose logins differ only in case and merges them to a single user account.";
	}


	/**
	 * The single test leaves both the merging and its reporting to the engine, which is handed the
	 * runner. The title asks for a rerun to confirm the merge worked.
	 */
	public UserLoginDifferByCaseDiagnostic()
	{
		getTests().add( new IDiagnosticTest()
		{
			public String getTitle()
			{
				return "Fixed!  Try running again to ensure the fixes worked.";
			}


			public void run( IDiagnosticRunner runner, IProgressMonitor progress ) throws Throwable
			{
				runner.getEngine().fixUserLoginsDifferingByCase( runner );
			}
		} );
	}

}

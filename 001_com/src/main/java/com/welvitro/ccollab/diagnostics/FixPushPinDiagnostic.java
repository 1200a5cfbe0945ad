/*
 * Runs one test that has the stored-procedure layer repair pushpins left in an invalid state, then
 * reports the number repaired as a SUCCESS.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;

import org.eclipse.core.runtime.IProgressMonitor;

public class FixPushPinDiagnostic extends AbstractTestDiagnostic
{
	@Override
	public String getTitle()
	{
		return "Fix pushpins being in an invalid state which may prevent documents from opening in the review materials section";
	}


	@Override
	public String getDescription()
	{
		return "This diagnostic fixes pushpins that were left in an invalid state by prior versions of "
				+ "Collaborator. Running this will ensure that documents that contained them can be viewed correctly.";
	}

	public FixPushPinDiagnostic()
	{
		getTests().add( new IDiagnosticTest()
		{
			public String getTitle()
			{
				return "Fixed!  Try running again to ensure the fixes worked.";
			}


			public void run( IDiagnosticRunner runner, IProgressMonitor progress ) throws Throwable
			{
				ICollaboratorStoredProcedures storedProcedures = runner.getEngine().getImplData().getStoredProcedures();
				// The count from fixBadPushpins is reported even when it is zero, so the test ends
				// in SUCCESS unless the call throws.
				int fixedPushpinCount = storedProcedures.fixBadPushpins();

				// The completion title is the fixed word "Fixed", not the title of this test or of
				// the diagnostic.
				runner.registerDiagnosticCompletion( "Fixed", IDiagnosticRunner.Result.SUCCESS, "Number of fixed pushpins is " + fixedPushpinCount );
			}
		} );
	}

}

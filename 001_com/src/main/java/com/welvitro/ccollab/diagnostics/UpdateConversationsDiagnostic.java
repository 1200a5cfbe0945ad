/*
 * Runs one test that has the stored-procedure layer update the last-modified dates of
 * conversations, then reports how many were updated as a SUCCESS.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;

import org.eclipse.core.runtime.IProgressMonitor;

public class UpdateConversationsDiagnostic extends AbstractTestDiagnostic
{
	@Override
	public String getTitle()
	{
		return "Updates conversations in completed reviews";
	}


	@Override
	public String getDescription()
	{
		return "Starting with Collaborator 10.1, the conversation model was significantly changed. "
				+ "Conversations for reviews not in a completed state should be properly updated.";
	}

	public UpdateConversationsDiagnostic()
	{
		getTests().add( new IDiagnosticTest()
		{
			public String getTitle()
			{
				return "Updated!  Try running again to ensure the updates worked.";
			}


			public void run( IDiagnosticRunner runner, IProgressMonitor progress ) throws Throwable
			{
				ICollaboratorStoredProcedures storedProcedures = runner.getEngine().getImplData().getStoredProcedures();
				// The count is reported even when it is zero, so the test ends in SUCCESS unless
				// the call throws.
				int updatedConvCount = storedProcedures.updateConvLastModifiedDate( false );
				// The completion title is the fixed word "Updated", not the title of this test or
				// of the diagnostic.
				runner.registerDiagnosticCompletion( "Updated", IDiagnosticRunner.Result.SUCCESS, "Number of updated conversations is " + updatedConvCount );
			}
		} );
	}

}

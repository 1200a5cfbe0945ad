/*
 * Offers one diagnostic test that runs a database stored procedure to add numbers to push pins in
 * completed reviews. The test calls the procedure and returns; it registers no completion result
 * of its own.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;

import org.eclipse.core.runtime.IProgressMonitor;

public class AddPushPinNumberDiagnostic extends AbstractTestDiagnostic
{
	@Override
	public String getTitle() {
		return "Add numbers to push pins in completed reviews";	    
	}

	@Override
	public String getDescription() {
		return "Starting with Collaborator 9.3, we assign numbers to push pins. " +
			   "Reviews not in a completed state at the time of upgrade have their pins numbered; " +
			   "this tool allows all completed reviews to be done as well.  Converting only some of " +
			   "the reviews at time of upgrade is a performance optimization; using this tool may take " +
			   "some time depending on the number of completed reviews with documents you have and " +
			   "the number of push pins to alter.";
	}

	public AddPushPinNumberDiagnostic()
	{
		// The anonymous test's title is worded as a message telling the user to run the diagnostic
		// again.
		getTests().add(new IDiagnosticTest()
			{

				@Override
				public String getTitle() {
					return "Fixed!  Try running again to ensure the fixes worked.";
				}

				@Override
				public void run(IDiagnosticRunner runner, IProgressMonitor progress) throws Throwable {
					// add the pin numbers for completed reviews
					ICollaboratorStoredProcedures storedProcedures = runner.getEngine().getImplData().getStoredProcedures();
					storedProcedures.addPinNumberToPageCoordinate(false);
				}
			});
	}
}

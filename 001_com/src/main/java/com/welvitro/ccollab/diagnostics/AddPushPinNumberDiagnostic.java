/*
 * Diagnostic with one step that asks the engine's stored procedures to number the push pins in
 * reviews. The step registers no result itself, so AbstractTestDiagnostic records the step's title
 * as a success when the call returns. An exception from the call is recorded as a failure instead.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;

import org.eclipse.core.runtime.IProgressMonitor;

public class AddPushPinNumberDiagnostic extends AbstractTestDiagnostic
{
    @Override
    public String getTitle()
    {
        return "Add numbers to push pins in reviews";
    }

    @Override
    public String getDescription()
    {
        return "Starting with Collaborator 9.3, we assign numbers to push pins"
                + ". Reviews not in a completed state at the time of upgrade have their pins numbered; this tool allows rest of reviews to be done as well."
                + "  Converting only some of the reviews at time of upgrade is a performance optimization; using this tool may take some time depending on the number of completed reviews with documents you have and the number of push pins to alter.";
    }

    public AddPushPinNumberDiagnostic()
    {
        getTests().add(new IDiagnosticTest()
        {
            @Override
            public final String getTitle()
            {
                // This text is shown as the success entry, because run reports nothing of its own.
                return "Fixed!  Try running again to ensure the fixes worked.";
            }

            @Override
            public void run(IDiagnosticRunner runner, IProgressMonitor progress) throws Throwable
            {
                // The stored procedures are reached through the engine's implementation data on
                // the runner.
                ICollaboratorStoredProcedures storedProcedures = runner.getEngine().getImplData().getStoredProcedures();
                storedProcedures.addPinNumberToPageCoordinate(false);
            }
        });
    }

}

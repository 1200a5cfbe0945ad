/*
 * Diagnostic whose only step hands the runner to the engine to put missing users into the All
 * Users group. The engine gets the runner, so it may report results itself. Otherwise the step's
 * title is recorded as a success.
 */
package com.welvitro.ccollab.diagnostics;

import org.eclipse.core.runtime.IProgressMonitor;

public class AllUsersMissingMembersDiagnostic extends AbstractTestDiagnostic
{
    @Override
    public String getTitle()
    {
        return "Fix All Users group missing some members";
    }

    @Override
    public String getDescription()
    {
        return "Looks for users who are not members of the group 'All Users' and adds them to the group";
    }

    public AllUsersMissingMembersDiagnostic()
    {
        getTests().add(new IDiagnosticTest()
        {
            @Override
            public final String getTitle()
            {
                // Recorded as the success entry only when the engine call reports nothing through
                // the runner.
                return "Fixed!  Try running again to ensure the fixes worked.";
            }

            @Override
            public void run(IDiagnosticRunner runner, IProgressMonitor progress) throws Throwable
            {
                runner.getEngine().fixAllUsersMissingMembers(runner);
            }
        });
    }
}

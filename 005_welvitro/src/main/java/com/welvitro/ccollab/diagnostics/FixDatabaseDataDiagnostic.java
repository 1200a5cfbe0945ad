/*
 * Wraps the engine's data repair in a single diagnostic test: the test hands the runner to the
 * engine's fixDatabaseData, which does the repair and any reporting through the runner. The test's
 * title asks the user to run the diagnostic again to confirm the repairs held.
 */
package com.welvitro.ccollab.diagnostics;

import org.eclipse.core.runtime.IProgressMonitor;

public class FixDatabaseDataDiagnostic extends AbstractTestDiagnostic {
    @Override
    public String getTitle() {
        return "Fix Database Data";
    }

    @Override
    public String getDescription() {
        return "Looks for invalid data in the database and fixes the data to be inside allowable ranges.";
    }

    public FixDatabaseDataDiagnostic() {
        getTests().add(new IDiagnosticTest() {
            @Override
            public String getTitle() {
                return "Fixed!  Try running again to ensure the fixes worked.";
            }

            @Override
            public void run(final IDiagnosticRunner runner, IProgressMonitor progress) throws Throwable {
                runner.getEngine().fixDatabaseData(runner);
            }
        });
    }
}

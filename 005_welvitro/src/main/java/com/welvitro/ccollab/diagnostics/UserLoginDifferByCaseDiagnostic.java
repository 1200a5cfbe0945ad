/*
 * Wraps the engine's handling of user logins that differ only by letter case in a single
 * diagnostic test: the test hands the runner to the engine's fixUserLoginsDifferingByCase, which
 * does the work and its reporting. The test's title asks the user to run the diagnostic again to
 * confirm the result.
 */
package com.welvitro.ccollab.diagnostics;

import org.eclipse.core.runtime.IProgressMonitor;

public class UserLoginDifferByCaseDiagnostic extends AbstractTestDiagnostic {
    @Override
    public String getTitle() {
        return "Fix Duplicate Users Differing By Case";
    }

    @Override
    public String getDescription() {
        return "Looks for users whose logins differ only in case and merges them to a single user account.";
    }

    public UserLoginDifferByCaseDiagnostic() {
        getTests().add(new IDiagnosticTest() {
            @Override
            public String getTitle() {
                return "Fixed!  Try running again to ensure the fixes worked.";
            }

            @Override
            public void run(final IDiagnosticRunner runner, IProgressMonitor progress) throws Throwable {
                runner.getEngine().fixUserLoginsDifferingByCase(runner);
            }
        });
    }
}

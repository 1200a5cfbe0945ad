/*
 * Has the stored-procedure layer remove subscriptions that lack an author or a file pattern,
 * passing the runner so that layer reports its results.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.Engine;

import org.eclipse.core.runtime.IProgressMonitor;

public class InvalidSubscriptionDiagnostic extends AbstractTestDiagnostic
{
	@Override
	public String getTitle()
	{
		return "Fix Subscriptions";
	}


	@Override
	public String getDescription()
	{
		return "Searches for and removes subscriptions that have no author or file pattern";
	}

	@Override
	public void run( IDiagnosticRunner runner, IProgressMonitor progress )
	{
		Engine engine = runner.getEngine();
		ICollaboratorStoredProcedures storedProcedures = engine.getImplData().getStoredProcedures();
		// Nothing is registered here. The runner hears only what removeInvalidSubscriptions
		// reports.
		storedProcedures.removeInvalidSubscriptions( runner );
	}
}

/*
 * Verifies the database schema by handing the runner to the engine's stored-procedure layer, whose
 * checkDatabaseSchema does the checking and reports results through the runner; this class itself
 * reports nothing.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.Engine;

import org.eclipse.core.runtime.IProgressMonitor;

public class DatabaseSchemaDiagnostic implements IDiagnostic
{
	public String getTitle()
	{
		return "Verify Database Schema";
	}

	public String getDescription()
	{
		return "Checks that database has the expected schema.";
	}

	public void run(IDiagnosticRunner runner, IProgressMonitor progress)
	{
		final Engine engine = runner.getEngine();
		final ICollaboratorStoredProcedures storedProcedures = engine.getImplData().getStoredProcedures();
		storedProcedures.checkDatabaseSchema(runner);
	}
}

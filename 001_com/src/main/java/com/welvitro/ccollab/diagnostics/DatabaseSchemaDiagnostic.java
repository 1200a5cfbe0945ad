/*
 * Hands the schema check to the engine's stored-procedure layer and passes the runner, so that
 * layer reports its own results.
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


	public void run( IDiagnosticRunner runner, IProgressMonitor progress )
	{
		Engine engine = runner.getEngine();
		ICollaboratorStoredProcedures storedProcedures = engine.getImplData().getStoredProcedures();
		// Nothing is registered here. The runner hears only what checkDatabaseSchema reports.
		storedProcedures.checkDatabaseSchema( runner );
	}
}

package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.Engine;

public interface IDiagnosticRunner
{
	/**
	 * LoggingDiagnosticRunner logs any value other than SUCCESS or WARNING at error level.
	 */
	public static enum Result
	{
		SUCCESS, FAILURE, WARNING
	}


	/**
	 * Get the Engine that the diagnostic is running on.
	 *
	 * @return The engine.
	 */
	public Engine getEngine();


	/**
	 * Register that the diagnostic has completed.
	 *
	 * @param title The name of the diagnostic.
	 * @param result Did the diagnostic succeed.
	 * @param comment A message explaining the result.
	 */
	public void registerDiagnosticCompletion( String title, Result result, String comment );
}

/*
 * Forwards to another runner, first logging each completion as "title - comment" at a level chosen
 * by its result.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.Engine;

import org.apache.commons.logging.Log;

public class LoggingDiagnosticRunner implements IDiagnosticRunner
{
	private Log log;
	private IDiagnosticRunner inner;


	public LoggingDiagnosticRunner( IDiagnosticRunner runner, Log log )
	{
		this.inner = runner;
		this.log = log;
	}


	public Engine getEngine()
	{
		return inner.getEngine();
	}


	public void registerDiagnosticCompletion( String title, Result result, String comment )
	{
		String message = title + " - " + comment;
		// SUCCESS goes to info with a prefix, WARNING goes to warn, and FAILURE or any other
		// result goes to error. The inner runner is called after logging in every case.
		switch( result )
		{
		case SUCCESS:
			log.info( "SUCCESS: " + message );
			break;
		case WARNING:
			log.warn( message );
			break;
		default:
			log.error( message );
			break;
		}
		inner.registerDiagnosticCompletion( title, result, comment );
	}
}

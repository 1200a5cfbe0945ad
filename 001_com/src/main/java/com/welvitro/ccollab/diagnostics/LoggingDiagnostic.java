/*
 * Decorates another diagnostic so that its run is logged to this class's log: a start line, a
 * finish line, each reported result, and progress through a wrapped monitor.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.progress.LoggingProgressMonitorWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public class LoggingDiagnostic extends DiagnosticWrapper implements IDiagnostic
{
	private final static Log LOG = LogFactory.getLog( LoggingDiagnostic.class );


	public LoggingDiagnostic( IDiagnostic inner )
	{
		super( inner );
	}


	@Override
	public void run( IDiagnosticRunner runner, IProgressMonitor progress )
	{
		// Both wrappers are installed before delegating, so the inner diagnostic's reports and
		// progress pass through the log. If the inner run throws, the finish line is not written.
		runner = new LoggingDiagnosticRunner( runner, LOG );
		progress = new LoggingProgressMonitorWrapper( progress, LOG );
		LOG.info( "Starting diagnostic: " + getTitle() );
		super.run( runner, progress );
		LOG.info( "Finished diagnostic: " + getTitle() );
	}
}

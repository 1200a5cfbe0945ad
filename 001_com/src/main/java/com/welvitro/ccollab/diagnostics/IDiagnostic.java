/*
 * A named, described check or repair that runs against a runner's engine and reports through that
 * runner.
 */
package com.welvitro.ccollab.diagnostics;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IDiagnostic
{
	public String getTitle();


	public String getDescription();


	public void run( IDiagnosticRunner runner, IProgressMonitor progress );
}

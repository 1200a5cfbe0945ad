package com.welvitro.ccollab.diagnostics;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base for diagnostics that decorate another one: title, description and run go to the inner
 * diagnostic, and subclasses override run to add their own behaviour around it.
 */
public class DiagnosticWrapper implements IDiagnostic
{
	private final IDiagnostic inner;


	public DiagnosticWrapper( IDiagnostic inner )
	{
		this.inner = inner;
	}


	public String getTitle()
	{
		return inner.getTitle();
	}


	public String getDescription()
	{
		return inner.getDescription();
	}


	public void run( IDiagnosticRunner runner, IProgressMonitor progress )
	{
		inner.run( runner, progress );
	}
}

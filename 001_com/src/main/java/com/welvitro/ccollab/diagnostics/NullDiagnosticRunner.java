/*
 * Supplies a fixed engine to diagnostics and discards every completion registered with it.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.Engine;

public class NullDiagnosticRunner implements IDiagnosticRunner
{
	Engine engine;


	public NullDiagnosticRunner( Engine engine )
	{
		this.engine = engine;
	}


	public Engine getEngine()
	{
		return engine;
	}


	public void registerDiagnosticCompletion( String title, Result result, String comment )
	{
	}
}

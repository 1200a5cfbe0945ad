/*
 * Creates a new engine from the factory on every acquire, with no pooling or reuse. On put-back it
 * saves the engine only for a successful request and then closes it.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.Engine;

public class EngineManagerTrivial implements IEngineManager
{
	protected final IEngineFactory factory;

	public EngineManagerTrivial( IEngineFactory factory )
	{
		this.factory = factory;
	}

	// ----------------------------------------------------------------------

	@Override
	public Engine acquire() throws Exception
	{
		return factory.createEngine();
	}

	@Override
	public void putBack( Engine engine, boolean successful )
	{
		// A null put-back is ignored, so callers may hand back whatever acquire gave them.
		if( engine == null )
		{
			return;
		}

		// The guard skips building the debug string when debug logging is off.
		if( engine.getLog().isDebugEnabled() )
		{
			engine.getLog().debug( "engine manager: putting back: " + engine + "; successful=" + successful );
		}

		// Only a successful request's changes are saved; close commits them or rolls back.
		if( successful )
		{
			engine.saveAll();
		}
		engine.close( successful );
	}

}

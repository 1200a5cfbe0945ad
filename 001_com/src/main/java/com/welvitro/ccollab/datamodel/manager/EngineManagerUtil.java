/*
 * Wraps an engine manager so that callers either get a usable engine or a checked
 * EngineAcquisitionException, and later return the engine through saveAndRelease or release. An
 * exception thrown by acquire, a null engine and an invalid engine all end in that one exception
 * type. An invalid engine is put back as unsuccessful before the exception is thrown.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.Engine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EngineManagerUtil
{
	public static final Log log = LogFactory.getLog( EngineManagerUtil.class );
	private final IEngineManager engineManager;

	public EngineManagerUtil( IEngineManager engineManager )
	{
		this.engineManager = engineManager;
	}

	private static final String COULD_NOT_ACQUIRE_AN_ENGINE_OBJECT_MESSAGE = "Could not acquire an Engine object to communicate with the DB. Did your server start correctly?";

	public Engine getEngine() throws EngineAcquisitionException
	{
		Engine engine;
		try
		{
			engine = engineManager.acquire();
		}
		catch( Exception e )
		{
			// The original exception is kept as the cause so the real failure stays visible.
			throw new EngineAcquisitionException( COULD_NOT_ACQUIRE_AN_ENGINE_OBJECT_MESSAGE, e );
		}

		if( engine == null )
		{
			throw new EngineAcquisitionException( COULD_NOT_ACQUIRE_AN_ENGINE_OBJECT_MESSAGE );
		}

		if( !engine.isValid() )
		{
			// The invalid engine goes back flagged unsuccessful so the manager can close it
			// without saving; then the exception is thrown.
			engineManager.putBack( engine, false );
			throw new EngineAcquisitionException( engine.toString() + " is not valid and cannot be used" );
		}

		log.debug( "Successfully acquired " + engine );

		return engine;
	}

	/**
	 * Save the engine, and return it to the engine manager.
	 * 
	 * @param engine the engine to be saved and released
	 */
	public void saveAndRelease( Engine engine )
	{
		log.debug( "Saving and releasing " + engine );

		engine.saveAll();
		engineManager.putBack( engine, true );
	}

	/**
	 * Return the engine to the engine manager without saving.
	 * 
	 * @param engine the engine to return
	 */
	public void release( Engine engine )
	{
		log.debug( "Releasing " + engine );
		// Because it is flagged unsuccessful, a manager such as EngineManagerTrivial closes it
		// without calling saveAll.
		engineManager.putBack( engine, false );
	}

	/**
	 * A checked exception, so every getEngine caller must handle a failed acquisition. Its
	 * constructors are package-private, so only code in this package can create it.
	 */
	public static class EngineAcquisitionException extends Exception
	{
		EngineAcquisitionException( String message )
		{
			super( message );
		}

		EngineAcquisitionException( String message, Throwable cause )
		{
			super( message, cause );
		}
	}
}

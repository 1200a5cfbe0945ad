/*
 * Logs each message through the Log4J-backed commons-logging parent and also to java.util.logging
 * handlers registered for the calling thread only. The static add and remove methods keep one
 * handler set per thread. Each level method calls the parent first, then builds a LogRecord and
 * publishes it to the thread's handlers that accept it. Trace maps to FINER, debug to FINE, info
 * to INFO, warn to WARNING, and error and fatal to SEVERE. Each enabled check requires the parent
 * to be enabled, and, when the thread has handlers, at least one of them to admit the mapped
 * level.
 */
package com.welvitro.ccollab.logging;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.logging.impl.Log4JLogger;

/**
 * A special logger that supports a thread local set of handlers.
 */
public class ThreadLocalHandlerLog extends Log4JLogger
{
	/**
	 * Shared by every logger instance; each thread sees only its own set, which is null while it
	 * has no handlers.
	 */
	private final static ThreadLocal<Set<Handler>> HANDLERS = new ThreadLocal<Set<Handler>>();
	private final String name;

	public ThreadLocalHandlerLog( String name )
	{
		super( name );
		this.name = name;
	}

	public static void addThreadLocalHandler( Handler handler )
	{
		// The set is created on first use; adding the same handler twice keeps one entry.
		if( HANDLERS.get() == null )
			HANDLERS.set( Sets.<Handler>newHashSet() );

		HANDLERS.get().add( handler );
	}

	public static void removeThreadLocalHandler( Handler handler )
	{
		if( HANDLERS.get() == null )
			return;

		HANDLERS.get().remove( handler );
		// Resetting to null when empty lets the enabled checks fall back to the parent alone and
		// lets publishing skip record creation.
		if( HANDLERS.get().isEmpty() )
			HANDLERS.set( null );
	}

	private boolean isEnabledForHandlers( Level level )
	{
		Set<Handler> handlers = HANDLERS.get();
		if( handlers == null )
			return true;

		for( Handler handler : handlers )
		{
			// For example, a handler at INFO (800) rejects FINE (500) but admits WARNING (900).
			if( level.intValue() >= handler.getLevel().intValue() )
				return true;
		}

		return false;
	}

	private void logToHandlers( Level level, Object message, Throwable t )
	{
		Set<Handler> handlers = HANDLERS.get();
		if( handlers == null )
			return;

		// A null message is published as an empty string.
		LogRecord record = new LogRecord( level, message == null ? "" : message.toString() );
		record.setLoggerName( name );
		record.setMillis( System.currentTimeMillis() );
		record.setThrown( t );

		for( Handler handler : handlers )
		{
			// isLoggable applies the handler's own level and filter as well.
			if( handler.isLoggable( record ) )
				handler.publish( record );
		}
	}

	public boolean isTraceEnabled()
	{
		return super.isTraceEnabled() && isEnabledForHandlers( Level.FINER );
	}

	public void trace( Object message, Throwable t )
	{
		// The thread's handlers still receive the record when the parent level is disabled,
		// because logToHandlers does not consult it.
		super.trace( message, t );
		logToHandlers( Level.FINER, message, t );
	}

	public boolean isDebugEnabled()
	{
		return super.isDebugEnabled() && isEnabledForHandlers( Level.FINE );
	}

	public void debug( Object message, Throwable t )
	{
		super.debug( message, t );
		logToHandlers( Level.FINE, message, t );
	}

	public boolean isInfoEnabled()
	{
		return super.isInfoEnabled() && isEnabledForHandlers( Level.INFO );
	}

	public void info( Object message, Throwable t )
	{
		super.info( message, t );
		logToHandlers( Level.INFO, message, t );
	}

	public boolean isWarnEnabled()
	{
		return super.isWarnEnabled() && isEnabledForHandlers( Level.WARNING );
	}

	public void warn( Object message, Throwable t )
	{
		super.warn( message, t );
		logToHandlers( Level.WARNING, message, t );
	}

	public boolean isErrorEnabled()
	{
		return super.isErrorEnabled() && isEnabledForHandlers( Level.SEVERE );
	}

	public void error( Object message, Throwable t )
	{
		super.error( message, t );
		logToHandlers( Level.SEVERE, message, t );
	}

	public boolean isFatalEnabled()
	{
		return super.isFatalEnabled() && isEnabledForHandlers( Level.SEVERE );
	}

	public void fatal( Object message, Throwable t )
	{
		super.fatal( message, t );
		logToHandlers( Level.SEVERE, message, t );
	}

	/**
	 * The one-argument overloads go through the two-argument forms, so thread handlers receive
	 * these messages too.
	 */
	public void debug( Object message )
	{
		debug( message, null );
	}

	public void error( Object message )
	{
		error( message, null );
	}

	public void fatal( Object message )
	{
		fatal( message, null );
	}

	public void info( Object message )
	{
		info( message, null );
	}

	public void trace( Object message )
	{
		trace( message, null );
	}

	public void warn( Object message )
	{
		warn( message, null );
	}
}

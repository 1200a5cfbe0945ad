package com.welvitro.util;

import java.text.MessageFormat;

import org.apache.commons.logging.Log;

public class TimingLogger
{
	private static final long DEFAULT_TRESHOLD_MS = 250L;

	private Log log;
	private String messageFormat;
	private long threshold = DEFAULT_TRESHOLD_MS;
	/**
	 * -1 marks a timer that was never started; stop() checks for it and throws.
	 */
	private long startTime = -1;
	private boolean shouldLogAsWarning;

	/**
	 * Construct a new TimingLogger with default threshold (250 ms.)
	 *
	 * @param log
	 * @param messageFormat
	 */
	public TimingLogger( Log log, String messageFormat )
	{
		this( log, messageFormat, DEFAULT_TRESHOLD_MS, true );
	}

	/**
	 * Construct a TimingLogger with specific threshold (ms.)
	 *
	 * @param log
	 * @param messageFormat
	 * @param shouldLogAsWarning
	 */
	public TimingLogger( Log log, String messageFormat, long threshold, boolean shouldLogAsWarning )
	{
		this.log = log;
		this.messageFormat = messageFormat;
		this.threshold = threshold;
		this.shouldLogAsWarning = shouldLogAsWarning;
	}

	/**
	 * Construct a TimingLogger with specific threshold (ms.)
	 *
	 * @param log
	 * @param messageFormat
	 */
	public TimingLogger( Log log, String messageFormat, long threshold )
	{
		this( log, messageFormat, threshold, true );
	}

	/**
	 * Start the timer.
	 */
	public void start()
	{
		startTime = System.currentTimeMillis();
	}

	/**
	 * Stop the timer. Must be started first.
	 */
	public void stop()
	{
		// startTime is never reset, so a second stop() measures again from the same start.
		if ( startTime == -1 )
		{
			throw new IllegalStateException( "TimingLogger must be started first." );
		}

		long stopTime = System.currentTimeMillis();
		long delta = stopTime - startTime;
		// Locking on the Log keeps messages from loggers that share one Log from interleaving.
		synchronized (log)
		{
			// Only a delta strictly above the threshold is logged at warn or info; 250 ms with the
			// default threshold goes to debug.
			if ( delta > threshold )
			{
				// The duration fills placeholder {0}, e.g. "took {0}" becomes "took 312 ms".
				String message = MessageFormat.format( messageFormat, delta + " ms" );
				if ( shouldLogAsWarning )
				{
					log.warn( message );
				}
				else
				{
					log.info( message );
				}
			}
			else if ( log.isDebugEnabled() )
			{
				log.debug( MessageFormat.format( messageFormat, delta + " ms" ) );
			}
		}
	}
}

package com.welvitro.ccollab.mbeans;

import com.welvitro.ccollab.BatchTasks;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.batch.BatchTaskManager;
import com.welvitro.ccollab.diagnostics.AddPushPinNumberDiagnostic;
import com.welvitro.ccollab.diagnostics.ContentCacheCleanupDiagnostic;
import com.welvitro.ccollab.diagnostics.ContentCacheDiagnostic;
import com.welvitro.ccollab.diagnostics.DatabaseIntegrityDiagnostic;
import com.welvitro.ccollab.diagnostics.DatabaseSchemaDiagnostic;
import com.welvitro.ccollab.diagnostics.FixDatabaseDataDiagnostic;
import com.welvitro.ccollab.diagnostics.IDiagnostic;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.ccollab.diagnostics.InvalidSubscriptionDiagnostic;
import com.welvitro.ccollab.diagnostics.UserLoginDifferByCaseDiagnostic;
import com.welvitro.util.IntervalTimer;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * MBean implementation for triggering and reporting on diagnostics in the
 * system.
 * 
 * The diagnostics are run by enqueuing {@link BatchTasks} for running them so
 * ordering is shared with all the other batch tasks.
 * 
 * This class also provides notifications that can be listened in on by other
 * mbeans over JMX. There are three types of notifications
 * 
 * 1. Progress. See {@link NotifyingProgressMonitor} for more details
 * 2. Completion - messaged sent when the diagnostic completes. 
 * 3. Error - when an error occurs running the diagnostic
 * 
 */
public class CollabDiagnostics extends NotificationBroadcasterSupport implements CollabDiagnosticsMBean
{
	public static final String NAME = "CollabDiagnostics";
	
	private static final Log log = LogFactory.getLog( CollabDiagnostics.class );

	/**
	 * Gives every notification a distinct, rising sequence number, even when several threads send
	 * at once.
	 */
	private AtomicLong seq = new AtomicLong(0);
	
	@Override
	public void contentCacheCleanupDiagnostic()
	{
		startDiagnostic( new ContentCacheCleanupDiagnostic() );
	}

	@Override
	public void contentCacheDiagnostic()
	{
		startDiagnostic( new ContentCacheDiagnostic() );
	}

	@Override
	public void databaseIntegrityDiagnostic()
	{
		startDiagnostic( new DatabaseIntegrityDiagnostic() );
	}

	@Override
	public void databaseSchemaDiagnostic()
	{
		startDiagnostic( new DatabaseSchemaDiagnostic() );
	}

	@Override
	public void fixDatabaseDataDiagnostic()
	{
		startDiagnostic( new FixDatabaseDataDiagnostic() );
	}
	
	@Override
	public void userLoginDifferByCaseDiagnsotic()
	{
		startDiagnostic( new UserLoginDifferByCaseDiagnostic() );		
	}

	@Override
	public void addPushPinNumberDiagnostic()
	{
		startDiagnostic( new AddPushPinNumberDiagnostic() );	
	}
	
	
	@Override
	public void invalidSubscriptionsDiagnostic()
	{
		startDiagnostic( new InvalidSubscriptionDiagnostic() );	
	}

	private void startDiagnostic( IDiagnostic diagnostic )
	{
		BatchTasks.getBatchManager().queue( new DiagnosticBatchTask( diagnostic ) );
	}

	/**
	 * Notifies all the listeners that have been registered.
	 * 
	 * Also log the notification as well.
	 */
	private void sendNotification( String type, String message, Throwable e )
	{
		// Skips building the message string when info logging is off.
		if( log.isInfoEnabled() )
			log.info( "type=" + type + " message=" + message, e );
		
		sendNotification( new Notification( type,
						this,
						seq.getAndIncrement(),
						message ) );
	}

	/**
	 * Monitors progress and sends it up as notifications.  Please see
	 * {@link CollabDiagnostics} for a description of the different types of
	 * notifications.
	 * 
	 * An update is sent when the percentage complete increases or when a
	 * minute has passed.
	 */
	private class NotifyingProgressMonitor implements IProgressMonitor
	{
		private static final String PROGRESS_TYPE = "Progress";
		double totalWork;
		double amountWorked;
		IntervalTimer beenLongEnough = new IntervalTimer(60000L);
		String taskName;
		
		@Override
		public void beginTask( String name, int totalWork )
		{
			taskName = name;
			// A total of zero or less is treated as 1, which avoids dividing by zero; with
			// beginTask("x", 0), worked(1) reports 100%.
			this.totalWork = Math.max( totalWork, 1 );
			amountWorked = 0;
			beenLongEnough.reset();	
			notify( "Begin Task: " + taskName );
		}
	
		@Override
		public void done()
		{
			amountWorked = totalWork;
			notify( "Done" );		
		}
	
		public void internalWorked( double work )
		{
			// Truncated percentage before this step; with totalWork 200 and amountWorked 3 it is
			// 1.
			int beforePercentComplete = (int)(100 * amountWorked / totalWork);
			// An infinite sum snaps progress to complete instead of storing infinity.
			if( Double.isInfinite( amountWorked + work ) )
				amountWorked = totalWork;
			else
				amountWorked += work;

			// Capped at 100, so overshoot still reports 100%; totalWork 50 after 60 units of work
			// gives 100.
			int percentComplete = (int)(Math.min( 100d * amountWorked / totalWork, 100 ));
			// Updates go out only when the whole percentage rises or the one-minute timer has
			// elapsed, so fractional steps stay quiet.
			if( beenLongEnough.elapsed() || (percentComplete > beforePercentComplete) )
				notify( "Update: " + percentComplete + "% complete" );			
		}
	
		@Override
		public boolean isCanceled()
		{
			// Always false and setCanceled ignores its value, so a diagnostic cannot be stopped
			// through this monitor.
			return false;
		}
	
		@Override
		public void setCanceled( boolean value )
		{

		}
	
		@Override
		public void setTaskName( String name )
		{
			taskName = name;
			// A blank name still replaces taskName but sends no notification.
			if( StringUtils.isNotBlank( taskName ))
				notify( "Task Now: " + taskName );
		}
	
		@Override
		public void subTask( String name )
		{
			setTaskName( name );
		}
	
		@Override
		public void worked( int work )
		{
			internalWorked( work );
		}
		
		private void notify( String message )
		{
			sendNotification( PROGRESS_TYPE, message, null );
		}
	}

	/**
	 * Provides the engine to a diagnostic and sends a notification when it completes.
	 */
	private class NotifyingDiagnosticRunner implements IDiagnosticRunner
	{
		private Engine engine;

		public NotifyingDiagnosticRunner( Engine engine )
		{
			this.engine = engine;
		}
	
		@Override
		public Engine getEngine()
		{
			return engine;
		}
	
		@Override
		public void registerDiagnosticCompletion( String title,
						IDiagnosticRunner.Result result,
						String comment )
		{
			sendNotification( "Completion", 
				"Title: " + title + "; Result: " + result + "; Comment: " + comment, null );
		}
	}

	private class DiagnosticBatchTask implements BatchTaskManager.BatchTask
	{
		IDiagnostic diagnostic;

		public DiagnosticBatchTask( IDiagnostic diagnostic )
		{
			this.diagnostic = diagnostic;
		}

		@Override
		public void run( Engine engine ) throws Throwable
		{
			// A new runner and monitor per run keep progress state separate between diagnostics.
			try
			{
				IDiagnosticRunner runner = new NotifyingDiagnosticRunner( engine );
				IProgressMonitor monitor = new NotifyingProgressMonitor();
				diagnostic.run( runner, monitor );
			}
			catch( Throwable e )
			{
				// Failures are turned into an Error notification, so run never passes an exception
				// to the batch manager.
				sendNotification( "Error", 
					"Exception running diagnostic",
					e);
			}
		}
	}
}

/*
 * Schedules built-in tasks, database-dialect tasks and externally added tasks on a two-thread
 * scheduled pool, and runs each one at a fixed rate given in milliseconds. startPeriodicTasks
 * borrows an engine to build the task list and to read each task's delay and period, then wraps
 * every task in a PeriodicTaskRunnable. Each run borrows its own engine and skips the work when
 * the engine or database is unusable. After the work it re-reads the period, and if the period
 * changed, the manager schedules a fresh runnable and the old one throws
 * ReschedulePeriodicTaskException. The executor field is shared state guarded by the manager's
 * lock, and null means stopped.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.DatabaseCondition;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.PoolThreadFactory;
import com.welvitro.util.UtcDateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages all the periodic tasks that run in the system.
 */
public final class PeriodicTaskManager
{
    private static final Log LOG = LogFactory.getLog( PeriodicTaskManager.class );
    private static final String PERIODIC_TASK_THREAD_NAME = "PeriodicTaskManager";
    private static final int THREAD_POOL_SIZE = 2;
    /**
     * Null while stopped; startPeriodicTasks and stopPeriodicTasks use it as the started flag, and
     * reschedulePeriodicTask needs it to be non-null.
     */
    private ScheduledExecutorService executor;
    private final IEngineManager engineManager;
    /**
     * Built on the first getTaskList call and kept from then on as an unmodifiable list, so the
     * license and feature checks made at that moment still hold after a stop and restart.
     */
    private List<IPeriodicTask> builtInTasks;
    /**
     * Tasks registered through addPeriodicTask; they come after the built-in tasks and are only
     * scheduled at the next start.
     */
    private List<IPeriodicTask> externalTasks = new ArrayList<IPeriodicTask>();

    public PeriodicTaskManager( IEngineManager engineManager )
    {
        this.engineManager = engineManager;
    }

    /**
     * Does nothing if already started. An exception while building or scheduling is logged and
     * swallowed, and the executor stays set with whatever tasks were scheduled before the failure,
     * so later calls return at once until stopPeriodicTasks runs.
     */
    public synchronized void startPeriodicTasks()
    {
        if( executor != null )
        {
            return;
        }
        LOG.info( "Starting periodic tasks." );
        // With a core size of two, at most two task runs execute at the same moment; other due
        // runs wait for a free thread.
        executor = Executors.newScheduledThreadPool( THREAD_POOL_SIZE, new PoolThreadFactory( PERIODIC_TASK_THREAD_NAME, true ) );
        Engine engine = null;
        try
        {
            // The engine is only needed to build the list and read delays and periods; the finally
            // block returns it whether or not scheduling succeeded.
            engine = engineManager.acquire();
            List<IPeriodicTask> taskList = getTaskList( engine );
            for( IPeriodicTask task : taskList )
            {
                LOG.info( "Starting task: " + task.getTitle() );
                PeriodicTaskRunnable taskRunnable = new PeriodicTaskRunnable( engineManager, task );
                // Both values are milliseconds: PeriodicTaskPhoneHome gives 120000 and 3600000, so
                // it first runs two minutes after start and then hourly. At a fixed rate, a run
                // that overruns its period delays the next one and does not overlap it.
                executor.scheduleAtFixedRate( taskRunnable, task.getInitialDelay( engine ), task.getTimeBetweenRuns( engine ), TimeUnit.MILLISECONDS );
            }
            LOG.info( "Done starting periodic tasks." );
        } catch( Exception e )
        {
            LOG.error( "Exception occurred initializing periodic tasks.", e );
        } finally
        {
            if( engine != null )
            {
                engineManager.putBack( engine, false );
            }
        }
    }

    /**
     * shutdown lets a run in progress finish, and under the executor's default policy no further
     * periodic runs start. Clearing the field lets a later startPeriodicTasks build a new pool
     * that includes tasks added in the meantime.
     */
    public synchronized void stopPeriodicTasks()
    {
        if( executor == null )
        {
            return;
        }
        LOG.info( "Stopping periodic tasks." );
        executor.shutdown();
        executor = null;

    }

    /**
     * Only stores the task; a pool that is already running does not pick it up.
     */
    public synchronized void addPeriodicTask( IPeriodicTask periodicTask )
    {
        externalTasks.add( periodicTask );
    }

    /**
     * Returns a new mutable list on each call, with the cached built-in tasks first and then the
     * external tasks in the order they were added.
     */
    private synchronized List<IPeriodicTask> getTaskList( Engine engine )
    {
        if( builtInTasks == null )
        {
            // The dialect comes from the given engine, so that engine needs implementation data
            // here; its tasks are copied before the built-in list is filled.
            IDatabaseDialect dialect = engine.getImplData().getStoredProcedures().getDatabaseDialect();
            List<IPeriodicTask> dialectTasks = new ArrayList<IPeriodicTask>( dialect.createPeriodicTasks() );
            builtInTasks = new ArrayList<IPeriodicTask>( 16 );
            // Tasks are added in the order they will be scheduled; phone-home is included only if
            // allowed at the time of this first build.
            if( LicenseManager.canPhoneHome() )
            {
                builtInTasks.add( new PeriodicTaskPhoneHome() );
            }
            builtInTasks.add( new PeriodicTaskUpdateApplicationState() );
            builtInTasks.add( new PeriodicTaskLogApplicationState() );

            // With this feature, six stalled-review and approaching-deadline notification tasks
            // are added; without it, none of them are.
            if( Product.getFeatures().supportsStalledReviewNotifications() )
            {
                builtInTasks.add( new PeriodicTaskStalledInspectionNotification() );
                builtInTasks.add( new PeriodicTaskStalledReworkNotification() );
                builtInTasks.add( new PeriodicTaskStalledAnnotationNotification() );
                builtInTasks.add( new PeriodicTaskApprochingDeadlineInspectionNotification() );
                builtInTasks.add( new PeriodicTaskApprochingDeadlineReworkNotification() );
                builtInTasks.add( new PeriodicTaskApprochingDeadlineAnnotationNotification() );
            }

            //add tasks for the database vendor
            builtInTasks.addAll( dialectTasks );

            builtInTasks = Collections.unmodifiableList( builtInTasks );
        }

        List<IPeriodicTask> allTasks = new ArrayList<IPeriodicTask>();
        allTasks.addAll( builtInTasks );    //todo: is this really OK? if build-in and 3rd party task have same name there is no way to distinguish them in manager
        allTasks.addAll( externalTasks );
        return allTasks;
    }

    /**
     * Called by a runnable whose period changed. It schedules a fresh runnable for the same task,
     * using the current period as both the initial delay and the rate, so the next run comes one
     * full period later. Any failure, including a null executor after stopPeriodicTasks, is logged
     * and rethrown as IllegalStateException, which the caller catches so it can keep its old
     * schedule.
     */
    synchronized void reschedulePeriodicTask( PeriodicTaskRunnable taskRunnable )
    {
        IPeriodicTask task = taskRunnable.task;
        LOG.info( "Rescheduling task: " + task.getTitle() );
        // The new runnable's constructor borrows its own engine to record the period it will later
        // compare against.
        PeriodicTaskRunnable newTaskRunnable = new PeriodicTaskRunnable( engineManager, task );
        Engine engine = null;
        try
        {
            engine = engineManager.acquire();
            executor.scheduleAtFixedRate( newTaskRunnable, task.getTimeBetweenRuns( engine ), task.getTimeBetweenRuns( engine ), TimeUnit.MILLISECONDS );
        } catch( Exception e )
        {
            LOG.error( "Could not acquire engine to reschedule task: " + task.getTitle(), e );
            throw new IllegalStateException( "Could not reschedule task: " + task.getTitle(), e );
        } finally
        {
            if( engine != null )
            {
                engineManager.putBack( engine, true );
            }
        }
    }

    /**
     * Wraps one task for the executor. Each scheduling of a task gets its own instance, and a
     * replacement is made whenever the period changes.
     */
    private class PeriodicTaskRunnable implements Runnable
    {
        /**
         * Package-visible so that reschedulePeriodicTask can build the replacement for the same
         * task.
         */
        final IPeriodicTask task;
        /**
         * Set while this instance is executing; a run that finds it already set only logs a
         * warning.
         */
        private final AtomicBoolean isRunning = new AtomicBoolean( false );
        /**
         * The period seen when this runnable was built. It stays 0 if no engine could be acquired,
         * and then the first full run finds a different period and reschedules.
         */
        private long timeBetweenRuns;
        /**
         * Start of the current or last run, used for the duration check and for the
         * already-running warning.
         */
        private long startTime = 0;

        private PeriodicTaskRunnable( IEngineManager engineManager, IPeriodicTask task )
        {
            this.task = task;
            Engine engine = null;
            try
            {
                engine = engineManager.acquire();
                timeBetweenRuns = task.getTimeBetweenRuns( engine );
            } catch( Exception e )
            {
                LOG.error( "Could not acquire engine to start periodic task: " + task.getTitle() );
            } finally
            {
                if( engine != null )
                {
                    engineManager.putBack( engine, true );
                }
            }
        }

        @Override
        public void run()
        {
            Engine engine = null;
            try
            {
                try
                {
                    if( isRunning.compareAndSet( false, true ) )
                    {
                        startTime = System.currentTimeMillis();
                        LOG.debug( "Running task: " + task.getTitle() );
                        engine = engineManager.acquire();
                        // These three early returns leave run entirely. The inner finally clears
                        // the flag and the outer finally returns the engine, but
                        // rescheduleIfRequired is skipped for that run.
                        if( engine == null || !engine.isValid() )
                        {
                            LOG.error( "Cannot run task because engine isn't valid: " + engine + ": " + task.getTitle() );
                            return;
                        }
                        DatabaseCondition databaseCondition = engine.getDatabaseCondition();
                        if( !databaseCondition.isDataModelCompatible() )
                        {
                            LOG.warn( "Cannot run task because database state is: " + databaseCondition + ": " + task.getTitle() );
                            return;
                        }
                        if( engine.getImplData() == null )
                        {
                            LOG.warn( "Cannot run task because this is not a server." );
                            return;
                        }
                        task.run( engine );
                        // With a period of 300000 ms, a run taking 310000 ms logs the overrun
                        // warning, while one taking 2000 ms logs at debug level.
                        long completionTime = System.currentTimeMillis();
                        long duration = completionTime - startTime;
                        if( duration > timeBetweenRuns )
                        {
                            LOG.warn( "Task completed: " + task.getTitle() + ". Execution time exceeded period. ET: " + duration + " P: " + timeBetweenRuns );
                        } else
                        {
                            LOG.debug( "Task completed: " + task.getTitle() + ". Finished in " + duration + "ms." );
                        }
                    } else
                    {
                        // engine stays null on this path, so rescheduleIfRequired passes null to
                        // getTimeBetweenRuns.
                        LOG.warn( "Task already running: " + task.getTitle() + ". Start time: " + UtcDateUtils.getUTCString( UtcDateUtils.UTC( startTime ) ) );
                    }
                } catch( Throwable t )
                {
                    // Catching Throwable here keeps a failing task on its schedule, and the period
                    // check below still runs.
                    LOG.error( "Task couldn't execute normally", t );
                } finally
                {
                    // Cleared after every attempt, whether the task ran, returned early or threw.
                    isRunning.set( false );
                }

                // Placed outside the inner try so that the ReschedulePeriodicTaskException it may
                // throw escapes run; the outer finally still returns the engine.
                rescheduleIfRequired( engine );
            } finally
            {
                if( engine != null )
                {
                    engineManager.putBack( engine, true );
                }
            }
        }

        /**
         * When the task's current period differs from the cached one, this records the new value
         * and asks the manager for a replacement runnable. If that fails, it restores the old
         * value and returns, and the next run tries again. It locks this runnable and then the
         * manager.
         */
        private synchronized void rescheduleIfRequired( Engine engine )
        {
            long timeBetween = task.getTimeBetweenRuns( engine );
            if( timeBetween != timeBetweenRuns )
            {
                long previousTimeBetweenRuns = timeBetweenRuns;
                timeBetweenRuns = timeBetween;
                try
                {
                    reschedulePeriodicTask( this );
                } catch( RuntimeException e )
                {
                    // Keep the current schedule and try again after the next run.
                    timeBetweenRuns = previousTimeBetweenRuns;
                    return;
                }
                // An exception thrown from a fixed-rate run stops the executor from repeating it,
                // so only the new runnable stays scheduled; a normal return would leave both
                // schedules active.
                throw new ReschedulePeriodicTaskException();
            }

        }
    }
}

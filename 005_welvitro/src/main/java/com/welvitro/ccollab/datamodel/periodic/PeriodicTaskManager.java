/*
 * Schedules a fixed set of periodic tasks on a two-thread scheduled pool and runs each one with an
 * engine borrowed from the engine manager. startPeriodicTasks builds the task list once, wraps
 * each task in a PeriodicTaskRunnable and schedules it at a fixed rate. stopPeriodicTasks shuts
 * the pool down so that a later start builds a new one. After each run, a runnable compares the
 * task's current period with the one it was scheduled with. When they differ, it asks the manager
 * to schedule a replacement and then throws, which ends its own schedule.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.DatabaseCondition;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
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
 * This class manages the running of periodic tasks.
 */
public final class PeriodicTaskManager {
	private static final Log LOG = LogFactory.getLog(PeriodicTaskManager.class);
	private static final String PERIODIC_TASK_THREAD_NAME = "PeriodicTaskManager";

	/**
	 * Non-null exactly while started; start and stop both check it, so repeated calls to either
	 * one do nothing.
	 */
	private ScheduledExecutorService executor;

	/**
	 * Built on the first getTaskList call and reused afterwards, so the feature check and the
	 * trial-database check run only once per manager.
	 */
	private List<IPeriodicTask> allTasks = null;

	private static final int THREAD_POOL_SIZE = 2;

	private final IEngineManager engineManager;

	public PeriodicTaskManager(IEngineManager engineManager) {
		this.engineManager = engineManager;
	}

	public synchronized void startPeriodicTasks() {
		if(executor != null) {
			return;
		}
		LOG.info("Starting periodic tasks.");
		executor = Executors.newScheduledThreadPool(THREAD_POOL_SIZE, new PoolThreadFactory(PERIODIC_TASK_THREAD_NAME,
				true));

		Engine engine = null;
		try {
			engine = engineManager.acquire();
			List<IPeriodicTask> taskList = getTaskList(engine);
			for(IPeriodicTask task : taskList) {
				LOG.info("Starting task: " + task.getTitle());
				PeriodicTaskRunnable taskRunnable = new PeriodicTaskRunnable(engineManager, task);
				// Initial delay and period are in milliseconds and are read once here; a later
				// change to the period is detected by the runnable itself.
				executor.scheduleAtFixedRate(taskRunnable, task.getInitialDelay(engine), task.getTimeBetweenRuns(engine),
						TimeUnit.MILLISECONDS);
			}
			LOG.info("Done starting periodic tasks.");
		} catch(Exception e) {
			LOG.error("Exception occurred initializing periodic tasks.", e);
		} finally {
			if(engine != null) {
				engineManager.putBack(engine, false);
			}
		}
	}

	public synchronized void stopPeriodicTasks() {
		if(executor == null) {
			return;
		}
		LOG.info("Stopping periodic tasks.");
		// Under the executor's default policy, future periodic runs are dropped and a run already
		// in progress finishes; clearing the field lets a later start create a fresh pool.
		executor.shutdown();
		executor = null;
	}

	private synchronized List<IPeriodicTask> getTaskList(Engine engine) {
		if(allTasks == null) {
			allTasks = new ArrayList<IPeriodicTask>(16);
			allTasks.add(new PeriodicTaskPhoneHome());
			allTasks.add(new PeriodicTaskUpdateApplicationState());
			allTasks.add(new PeriodicTaskLogApplicationState());
			if(Product.getFeatures().supportsStalledReviewNotifications()) {
				allTasks.add(new PeriodicTaskStalledInspectionNotification());
				allTasks.add(new PeriodicTaskStalledReworkNotification());
			}
			if(engine.isDatabaseTrialOnly()) {
				allTasks.add(new PeriodicTaskHsqldbCheckpoint());
			}
			allTasks = Collections.unmodifiableList(allTasks);
		}
		return allTasks;
	}

	/**
	 * The new schedule's initial delay equals its period, so the next run comes one full new
	 * period after the change. On success the caller then throws to end the old schedule.
	 */
	synchronized void reschedulePeriodicTask(PeriodicTaskRunnable taskRunnable) {
		IPeriodicTask task = taskRunnable.task;
		LOG.info("Rescheduling task: " + task.getTitle());
		PeriodicTaskRunnable newTaskRunnable = new PeriodicTaskRunnable(engineManager, task);
		Engine engine = null;
		try {
			engine = engineManager.acquire();
			executor.scheduleAtFixedRate(newTaskRunnable, task.getTimeBetweenRuns(engine), task.getTimeBetweenRuns(engine),
					TimeUnit.MILLISECONDS);
		} catch(Exception e) {
			LOG.error("Could not acquire engine to reschedule task: " + task.getTitle(), e);
			// Thrown as IllegalStateException, which rescheduleIfRequired catches so that it keeps
			// the old schedule and its stored period.
			throw new IllegalStateException("Could not reschedule task: " + task.getTitle(), e);
		} finally {
			if(engine != null) {
				engineManager.putBack(engine, true);
			}
		}
	}

	private class PeriodicTaskRunnable implements Runnable {
		final IPeriodicTask task;
		/**
		 * Guards against overlapping runs of this instance; a run that finds the flag set only
		 * logs a warning with the earlier start time.
		 */
		private final AtomicBoolean isRunning = new AtomicBoolean(false);
		private long timeBetweenRuns;
		private long startTime = 0;

		private PeriodicTaskRunnable(IEngineManager engineManager, IPeriodicTask task) {
			this.task = task;
			Engine engine = null;
			try {
				engine = engineManager.acquire();

				// If the engine can't be acquired, the error is logged and timeBetweenRuns stays
				// 0, so the first run that reaches rescheduleIfRequired sees a different period
				// and reschedules.
				timeBetweenRuns = task.getTimeBetweenRuns(engine);
			} catch(Exception e) {
				LOG.error("Could not acquire engine to start periodic task: " + task.getTitle());
			} finally {
				if(engine != null) {
					engineManager.putBack(engine, true);
				}
			}
		}

		public void run() {
			Engine engine = null;
			try {
				try {
					if(isRunning.compareAndSet(false, true)) {
						startTime = System.currentTimeMillis();

						LOG.debug("Running task: " + task.getTitle());

						engine = engineManager.acquire();

						// These early returns leave run before rescheduleIfRequired, so a changed
						// period is noticed only on runs that pass the engine, database and server
						// checks, fail inside the task, or find it already running.
						if(engine == null || !engine.isValid()) {
							LOG.error("Cannot run task because engine isn't valid: " + engine + ": " + task.getTitle());
							return;
						}

						final DatabaseCondition databaseCondition = engine.getDatabaseCondition();
						if(!databaseCondition.isDataModelCompatible()) {
							LOG.warn("Cannot run task because database state is: " + databaseCondition + ": " + task.getTitle());
							return;
						}

						if(engine.getImplData() == null) {
							LOG.warn("Cannot run task because this is not a server.");
							return;
						}

						// Run the task.
						task.run(engine);

						final long completionTime = System.currentTimeMillis();
						final long duration = completionTime - startTime;
						// Example: with a 300000 ms period, a run that takes 320000 ms logs this
						// warning instead of the debug line.
						if(duration > timeBetweenRuns) {
							LOG.warn("Task completed: " + task.getTitle() + ". Execution time exceeded period. ET: " + duration
									+ " P: " + timeBetweenRuns);
						} else {
							LOG.debug("Task completed: " + task.getTitle() + ". Finished in " + duration + "ms.");
						}
					} else {
						LOG.warn("Task already running: " + task.getTitle() + ". Start time: "
								+ UtcDateUtils.getUTCString(UtcDateUtils.UTC(startTime)));
					}
				} catch(Throwable t) {
					LOG.error("Task couldn't execute normally", t);
				} finally {
					isRunning.set(false);
				}
				// Called outside the Throwable catch, so its ReschedulePeriodicTaskException
				// escapes run, which stops this fixed-rate schedule's later runs; the outer
				// finally still returns the engine.
				rescheduleIfRequired(engine);
			} finally {
				if(engine != null) {
					engineManager.putBack(engine, true);
				}
			}
		}

		private synchronized void rescheduleIfRequired(Engine engine) {
			long timeBetween = task.getTimeBetweenRuns(engine);
			if(timeBetween != timeBetweenRuns) {
				try {
					reschedulePeriodicTask(this);
				} catch(IllegalStateException e) {
					// Keep the current schedule; the change is retried after the next run.
					return;
				}
				timeBetweenRuns = timeBetween;
				throw new ReschedulePeriodicTaskException(); // This is our way of rescheduling the task.
			}
		}
	}
}

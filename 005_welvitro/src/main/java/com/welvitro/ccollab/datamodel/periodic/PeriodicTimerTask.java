/*
 * Adapts a periodic task to java.util.TimerTask so a Timer can run it. Each firing borrows an
 * Engine from the engine manager, runs the task against it, and always hands the engine back in a
 * finally block. Anything thrown is logged instead of propagated; an exception escaping run()
 * would otherwise end the Timer's thread and cancel its other tasks.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.util.CompareUtils;

import java.util.Comparator;
import java.util.TimerTask;

public class PeriodicTimerTask extends TimerTask {

    /**
     * Sorts by time of next scheduled execution, then by task title
     */
    public static final Comparator<PeriodicTimerTask> COMPARATOR_BY_NEXT_EXECUTION =
            new Comparator<PeriodicTimerTask>() {
                // Orders by scheduled execution time; tasks with equal times are then ordered by
                // title, so the sort is deterministic unless titles also match.
                public int compare(PeriodicTimerTask o1, PeriodicTimerTask o2) {
                    int res = CompareUtils.compareLongs(o1.scheduledExecutionTime(), o2.scheduledExecutionTime());
                    if (res == 0)
                        res = o1.getTask().getTitle().compareTo(o2.getTask().getTitle());
                    return res;
                }
            };

    private final IPeriodicTask task;
    private final IEngineManager engineManager;


    public PeriodicTimerTask(IEngineManager engineManager, IPeriodicTask task) {
        this.task = task;
        this.engineManager = engineManager;
    }

    @Override
    public void run() {
        Engine engine = null;
        try {
            PeriodicTaskManager.getLog().debug("Running task: " + task.getTitle());

            // If acquire throws, engine stays null and the finally block skips putBack.
            engine = engineManager.acquire();
            // An engine without implementation data cannot run the task, so the task is skipped
            // with a warning. The finally block still returns the engine, but the completion
            // message at the end is not logged.
            if (engine.getImplData() == null) {
                PeriodicTaskManager.getLog().warn("Cannot run task because this is not a server.");
                return;
            }

            task.run(engine);
        } catch (Throwable t) {
            PeriodicTaskManager.getLog().error("Task didn't complete normally", t);
        } finally {
            // putBack is always passed true, whether the task finished or threw.
            if (engine != null)
                engineManager.putBack(engine, true);
        }

        PeriodicTaskManager.getLog().debug("Task complete: " + task.getTitle());
    }

    public IPeriodicTask getTask() {
        return task;
    }

}

/*
 * Runs one periodic task on an engine borrowed from the engine manager. Before running, it checks
 * that the engine is valid, that the database is compatible with the data model and that the
 * engine carries server data. Each failed check logs and skips the run, and any throwable from the
 * checks or the task is logged rather than rethrown.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.DatabaseCondition;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;

public class PeriodicTaskRunnable implements Runnable {
    private final IPeriodicTask task;
    private final IEngineManager engineManager;

    public PeriodicTaskRunnable(IEngineManager theEngineManager, IPeriodicTask theTask) {
        task = theTask;
        engineManager = theEngineManager;
    }

    public void run() {
        Engine engine = null;
        try {
            PeriodicTaskManager.getLog().debug("Running task: " + task.getTitle());
            engine = engineManager.acquire();
            if (engine == null || !engine.isValid()) {
                PeriodicTaskManager.getLog().error("Cannot run task because engine isn't valid: " + engine + ": " + task.getTitle());
                return;
            }
            DatabaseCondition condition = engine.getDatabaseCondition();
            if (!condition.isDataModelCompatible()) {
                PeriodicTaskManager.getLog().warn("Cannot run task because database state is: " + condition + ": " + task.getTitle());
                return;
            }
            Object implData = engine.getImplData();
            // A null implementation object is taken to mean this engine is not a server, so the
            // task is skipped.
            if (implData == null) {
                PeriodicTaskManager.getLog().warn("Cannot run task because this is not a server.");
                return;
            }
            task.run(engine);
            PeriodicTaskManager.getLog().debug("Task completed: " + task.getTitle());
        } catch (Throwable t) {
            PeriodicTaskManager.getLog().error("Task couldn't execute normally", t);
        } finally {
            // Every acquired engine goes back to the manager, also after an early return or an
            // exception. A null engine was never handed out, so nothing is put back.
            if (engine != null)
                engineManager.putBack(engine, true);
        }
    }
}

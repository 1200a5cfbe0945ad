/*
 * Keeps one lazily created periodic task manager behind class-level locking. The first start
 * creates it from the engine manager, later starts reuse it, and stop does nothing if start was
 * never called.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.periodic.PeriodicTaskManager;

public final class PeriodicTasks {

    /**
     * Start scheduling and executing periodic tasks.
     */

    public static synchronized void startPeriodicTasks() {
        if (taskManager == null) {
            taskManager = new PeriodicTaskManager(CollabReusable.getEngineManager());
        }

        taskManager.startPeriodicTasks();
    }

    /**
     * Stop scheduling and executing periodic tasks.
     */

    public static synchronized void stopPeriodicTasks() {
        if (taskManager != null) {
            taskManager.stopPeriodicTasks();
        }
    }

    private static PeriodicTaskManager taskManager = null;
}

package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.batch.BatchTaskManager;

/**
 * Holds the manager that runs batch tasks in the background, one at a time.
 */
public final class BatchTasks {

    /**
     * Start processing batch tasks.
     */
    public static synchronized void initialize() {
        if (batchManager == null) {
            batchManager = new BatchTaskManager(CollabReusable.getEngineManager(), Thread.currentThread().getContextClassLoader());
        }
    }

    /**
     * Stop processing batch tasks; tasks still queued are dropped.
     */
    public static synchronized void stop() {
        if (batchManager != null) {
            batchManager.shutdown();
            batchManager = null;
        }
    }

    public static synchronized BatchTaskManager getBatchManager() {
        return batchManager;
    }

    private static BatchTaskManager batchManager = null;
}

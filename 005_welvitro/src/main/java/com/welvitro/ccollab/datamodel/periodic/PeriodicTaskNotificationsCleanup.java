/*
 * Periodic task that deletes old notifications through the engine once a week, with its first run
 * one day after scheduling; neither delay reads the engine.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;

class PeriodicTaskNotificationsCleanup implements IPeriodicTask {
    public String getTitle() {
        return "Delete old notification objects";
    }

    public long getInitialDelay(Engine engine) {
        return 1000 * 60 * 60 * 24;
    }

    public long getTimeBetweenRuns(Engine engine) {
        return 1000 * 60 * 60 * 24 * 7;
    }

    public void run(Engine engine) {
        engine.notificationsDeleteOld();
    }
}

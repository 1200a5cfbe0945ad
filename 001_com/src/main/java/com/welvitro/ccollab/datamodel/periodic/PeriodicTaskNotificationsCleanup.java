/*
 * Deletes old notification objects, first 86400000 ms (one day) after scheduling and then every
 * 604800000 ms (one week).
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;

/**
 * Deletes Notification objects that are too old to be processed.
 */
class PeriodicTaskNotificationsCleanup implements IPeriodicTask
{
    @Override
    public String getTitle()
    {
        return "Delete old notification objects";
    }

    @Override
    public long getInitialDelay( Engine engine )
    {
        return 86400000L;
    }

    @Override
    public long getTimeBetweenRuns( Engine engine )
    {
        return 604800000L;
    }

    @Override
    public void run( Engine engine )
    {
        // The engine given here has already passed the runnable's validity, database-condition and
        // server checks.
        engine.notificationsDeleteOld( null );
    }
}

package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;

/**
 * Saves the application state to the database for the the {@link com.welvitro.ccollab.datamodel.manager.IManagerSystemAdmin#getLiveApplicationState(com.welvitro.ccollab.datamodel.Engine, java.util.List, boolean, boolean)} call so that
 * normal requests don't have to wait.
 */
public class PeriodicTaskUpdateApplicationState implements IPeriodicTask
{
    @Override
    public long getInitialDelay( Engine engine )
    {
        // Runs 2 s after start so the cache is filled early, then every five minutes (300,000 ms).
        return 2000L;
    }

    @Override
    public long getTimeBetweenRuns( Engine engine )
    {
        return 300000L;
    }

    @Override
    public String getTitle()
    {
        return "Application state cache updater";
    }

    @Override
    public void run( Engine engine )
    {
        // The task's own period is passed as the staleness limit.
        ApplicationStateCacheManager.INSTANCE.updateIfStale( engine, getTimeBetweenRuns( engine ) );
    }
}

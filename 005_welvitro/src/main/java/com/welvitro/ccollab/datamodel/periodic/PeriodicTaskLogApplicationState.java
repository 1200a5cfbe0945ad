package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs the current application state to the database.
 */
public class PeriodicTaskLogApplicationState implements IPeriodicTask
{
    public long getInitialDelay(final Engine engine)
    {
        // The system property overrides the default of 300000 ms (5 min). A non-numeric value
        // throws NumberFormatException.
        return Long.valueOf(System.getProperty("smartbear.appstate.startup.delay", Long.toString(5L * 60L * 1000L)));
    }

    public long getTimeBetweenRuns(final Engine engine)
    {
        // Read on each call, default 900000 ms (15 min). At that default, run refreshes any
        // snapshot older than 225000 ms.
        return Long.valueOf(System.getProperty("smartbear.appstate.period", Long.toString(15L * 60L * 1000L)));
    }

    public String getTitle()
    {
        return "Application state database logger";
    }

    public void run(final Engine engine)
    {
        // refresh the snapshot if it is older than a quarter of the logging period
        ApplicationStateCacheManager.INSTANCE.updateIfStale(engine, getTimeBetweenRuns(engine) / 4L);
        engine.appStateLogCurrentState();
    }

    private static final Log log = LogFactory.getLog(PeriodicTaskLogApplicationState.class);
}

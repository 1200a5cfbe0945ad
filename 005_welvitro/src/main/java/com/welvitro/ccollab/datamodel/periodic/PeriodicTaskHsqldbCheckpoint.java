package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;

/**
 * Checkpoints the database when running on the trial (HSQLDB) database: first after 10 hours, then every 24 hours.
 */
public class PeriodicTaskHsqldbCheckpoint implements IPeriodicTask
{
    public long getInitialDelay(final Engine engine)
    {
        // 10 h = 36,000,000 ms.
        return 10L * 60L * 60L * 1000L;
    }

    public long getTimeBetweenRuns(final Engine engine)
    {
        // 24 h = 86,400,000 ms.
        return 24L * 60L * 60L * 1000L;
    }

    public String getTitle()
    {
        return "HSQLDB Checkpoint";
    }

    public void run(final Engine engine)
    {
        // Runs on every schedule tick but does nothing unless the database is the trial one.
        if (engine.isDatabaseTrialOnly())
        {
            engine.checkpointDatabase();
        }
    }
}

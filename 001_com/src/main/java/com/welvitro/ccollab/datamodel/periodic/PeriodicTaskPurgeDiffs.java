package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.util.NumberUtils;

/**
 * Purges up to the configured number of diffs from the system to keep the number of diffs cached to a reasonable amount.
 */
class PeriodicTaskPurgeDiffs implements IPeriodicTask
{
    private static final int DEFAULT_DIFFS_TO_KEEP = 20000;

    @Override
    public long getInitialDelay( Engine engine )
    {
        // One day (86,400,000 ms) before the first purge, then one per week.
        return 86400000L;
    }

    @Override
    public long getTimeBetweenRuns( Engine engine )
    {
        return 604800000L;
    }

    @Override
    public String getTitle()
    {
        return "Purge cached diffs";
    }

    @Override
    public void run( Engine engine )
    {
        // The property is read on every run, so a change takes effect at the next weekly run;
        // without it DEFAULT_DIFFS_TO_KEEP applies.
        int diffsToKeep = NumberUtils.parseInteger( System.getProperty( "com.welvitro.diff.cache.maxentries.database" ), DEFAULT_DIFFS_TO_KEEP );
        engine.getImplData().getStoredProcedures().purgeDiffs( diffsToKeep );
    }
}

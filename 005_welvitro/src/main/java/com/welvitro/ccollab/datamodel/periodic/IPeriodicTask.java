package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;

/**
 * A task that is run periodically.
 */
public interface IPeriodicTask
{
    /**
     * @return A human-readable short name for this task.
     */
    public abstract String getTitle();

    /**
     * Runs the task once.
     *
     * @param engine The engine to work with.
     */
    public abstract void run(final Engine engine);

    /**
     * @param engine The engine, e.g. for reading settings.
     * @return How long to wait between job runs, in milliseconds.
     */
    public abstract long getTimeBetweenRuns(final Engine engine);

    /**
     * @param engine The engine, e.g. for reading settings.
     * @return How long to wait before the first call to {@link #run}, in milliseconds.
     */
    public abstract long getInitialDelay(final Engine engine);
}

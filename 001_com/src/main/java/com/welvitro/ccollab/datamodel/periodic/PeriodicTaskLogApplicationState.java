/*
 * Every period, refreshes the shared application state snapshot if it is old enough, then has the
 * engine log the current state.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PeriodicTaskLogApplicationState implements IPeriodicTask {
	public PeriodicTaskLogApplicationState() {
		// do nothing here
	}

    /**
     * Both timing values are read in milliseconds from system properties; a non-numeric value
     * makes Long.parseLong throw NumberFormatException.
     */
    public long getInitialDelay(Engine engine) {
        // delay before the cache values are first initialized
        return Long.parseLong(System.getProperty("smartbear.appstate.startup.delay", Long.toString(5 * 60 * 1000)));
    }

    public long getTimeBetweenRuns(Engine engine) {
        // pull cache values periodically and log them
        return Long.parseLong(System.getProperty("smartbear.appstate.period", Long.toString(15 * 60 * 1000)));
	}

	public String getTitle() {
		return "Application state database logger";
	}

    public void run(Engine engine) {
        // With the default 900,000 ms period, the snapshot is rebuilt only when older than 225,000
        // ms, so a recent refresh by another caller is reused.
        ApplicationStateCacheManager.INSTANCE.updateIfStale(engine, getTimeBetweenRuns(engine) / 4);

        engine.appStateLogCurrentState();
    }

    private static final Log log = LogFactory.getLog(PeriodicTaskLogApplicationState.class);
}

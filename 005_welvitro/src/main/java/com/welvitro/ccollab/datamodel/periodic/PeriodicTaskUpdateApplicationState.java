/*
 * Periodic task that asks ApplicationStateCacheManager to refresh its cache if stale, every five
 * minutes from two seconds after scheduling, passing its own period as the staleness limit.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;

/**
 * This periodic task manages the caching of application state.
 */
public class PeriodicTaskUpdateApplicationState implements IPeriodicTask {
	public long getInitialDelay(Engine engine) {
		return 1000 * 2; // 2 seconds
	}

	public long getTimeBetweenRuns(Engine engine) {
		return 1000 * 60 * 5; // 5 minutes
	}

	public String getTitle() {
		return "Application state cache updater";
	}

	public void run(Engine engine) {
		ApplicationStateCacheManager.INSTANCE.updateIfStale(engine, getTimeBetweenRuns(engine));
	}
}

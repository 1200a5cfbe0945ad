/*
 * Weekly periodic task, first run one day after scheduling, that has the engine's stored
 * procedures purge cached diffs down to a count read from a system property.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.util.NumberUtils;

@SuppressWarnings("unused")
class PeriodicTaskPurgeDiffs implements IPeriodicTask {
	private static final int DEFAULT_DIFFS_TO_KEEP = 20000;

	public long getInitialDelay(Engine engine) {
		return 1000 * 60 * 60 * 24; // One day.
	}

	public long getTimeBetweenRuns(Engine engine) {
		return 1000 * 60 * 60 * 24 * 7; // Run every week.
	}

	public String getTitle() {
		return "Purge cached diffs";
	}

	public void run(Engine engine) {
		// DEFAULT_DIFFS_TO_KEEP, 20000, is passed as parseInteger's fallback value.
		int diffsToKeep = NumberUtils.parseInteger(System.getProperty("com.welvitro.diff.cache.maxentries.database"),
				DEFAULT_DIFFS_TO_KEEP);
		engine.getImplData().getStoredProcedures().purgeDiffs(diffsToKeep);
	}
}

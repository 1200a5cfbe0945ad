/*
 * Periodic task that reloads the license code from the public server through LicenseManager, first
 * two minutes after scheduling and then every hour.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseManager;

public class PeriodicTaskPhoneHome implements IPeriodicTask {
	public long getInitialDelay(Engine engine) {
		return 1000 * 60 * 2;
	}

	public long getTimeBetweenRuns(Engine engine) {
		return 1000 * 60 * 60;
	}

	public String getTitle() {
		return "License Updater";
	}

	public void run(Engine engine) {
		LicenseManager.reloadLicenseCodeFromPublicServer(engine, null);
	}
}

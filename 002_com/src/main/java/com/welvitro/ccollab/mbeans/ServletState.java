/*
 * Each JMX attribute and the reset operation are passed to the single ServletStateManager
 * instance. This class keeps no state of its own, so all readings come from that shared manager.
 */
package com.welvitro.ccollab.mbeans;

import com.welvitro.ccollab.cache.ServletStateManager;

/**
 * Reports the statistics kept by {@link ServletStateManager} over JMX.
 */
public class ServletState implements ServletStateMBean
{
	@Override
	public long getServletUptimeMillis()
	{
		return ServletStateManager.INSTANCE.getServletUptimeMillis();
	}

	@Override
	public long getWebAppServletHitCount()
	{
		return ServletStateManager.INSTANCE.getWebAppServletHitCount();
	}

	@Override
	public long getLoginAuthenticatedCount()
	{
		return ServletStateManager.INSTANCE.getLoginAuthenticatedCount();
	}

	@Override
	public long getFailureOverLicenseCount()
	{
		return ServletStateManager.INSTANCE.getFailureOverLicenseCount();
	}

	@Override
	public long getMillisSinceStatReset()
	{
		return ServletStateManager.INSTANCE.getMillisSinceStatReset();
	}

	@Override
	public void resetServletStatistics()
	{
		// Because it returns void and is not a getter, JMX exposes this as an operation rather
		// than an attribute; the manager decides which counters are cleared.
		ServletStateManager.INSTANCE.resetServletStatistics();
	}
}

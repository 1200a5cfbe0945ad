/*
 * Every attribute fetches the current snapshot from the single ApplicationStateCacheManager
 * instance and returns -1 when there is none yet, which a JMX client can tell apart from a real
 * count of zero.
 */
package com.welvitro.ccollab.mbeans;

import com.welvitro.ccollab.datamodel.periodic.ApplicationStateCacheManager;

/**
 * Reports the application state snapshot kept by {@link ApplicationStateCacheManager} over JMX.
 */
public class ApplicationStateCache implements ApplicationStateCacheMBean
{
	private static ApplicationStateCacheManager.Snapshot snapshot()
	{
		// This is read anew on each call, so every attribute reflects whatever snapshot the
		// manager holds at that moment.
		return ApplicationStateCacheManager.INSTANCE.getSnapshot();
	}

	@Override
	public int getNumReviews()
	{
		return snapshot() == null ? -1 : snapshot().getNumReviews();
	}

	@Override
	public int getNumDefects()
	{
		return snapshot() == null ? -1 : snapshot().getNumDefects();
	}

	@Override
	public int getNumUsers()
	{
		return snapshot() == null ? -1 : snapshot().getNumUsers();
	}

	@Override
	public int getNumUsersCurrentlyLoggedIn()
	{
		return snapshot() == null ? -1 : snapshot().getNumUsersCurrentlyLoggedIn();
	}

	@Override
	public long getMillisSinceLastUpdate()
	{
		return snapshot() == null ? -1 : snapshot().getMillisSinceLastUpdate();
	}
}

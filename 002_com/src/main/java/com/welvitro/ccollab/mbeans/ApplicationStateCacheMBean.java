package com.welvitro.ccollab.mbeans;

/**
 * JMX view of the last snapshot of the application state; -1 while none was taken.
 */
public interface ApplicationStateCacheMBean
{
	int getNumReviews();

	int getNumDefects();

	int getNumUsers();

	int getNumUsersCurrentlyLoggedIn();

	long getMillisSinceLastUpdate();
}

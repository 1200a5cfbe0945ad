package com.welvitro.ccollab.mbeans;

/**
 * JMX view of the servlet statistics.
 */
public interface ServletStateMBean
{
	long getServletUptimeMillis();

	long getWebAppServletHitCount();

	long getLoginAuthenticatedCount();

	long getFailureOverLicenseCount();

	long getMillisSinceStatReset();

	void resetServletStatistics();
}

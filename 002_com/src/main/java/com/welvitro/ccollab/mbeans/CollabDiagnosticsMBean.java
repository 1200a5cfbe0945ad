package com.welvitro.ccollab.mbeans;

/**
 * JMX interface for triggering the running of diagnostics.
 * 
 * The diagnostics are run by enqueuing {@link BatchTasks} for running them so
 * ordering is shared with all the other batch tasks.
 * 
 * There is a notification mechanism that can be listened in on.  Please see
 * {@link CollabDiagnostics} javadoc documentation for more details.
 * 
 */
public interface CollabDiagnosticsMBean
{
	/**
	 * Each operation only queues its diagnostic and returns at once; outcomes arrive later as
	 * notifications.
	 */
	void databaseSchemaDiagnostic();

	void fixDatabaseDataDiagnostic();

	void userLoginDifferByCaseDiagnsotic();

	void addPushPinNumberDiagnostic();

	void databaseIntegrityDiagnostic();

	void contentCacheDiagnostic();

	void contentCacheCleanupDiagnostic();

	void invalidSubscriptionsDiagnostic();
}

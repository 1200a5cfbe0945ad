package com.welvitro.ccollab.datamodel;

/**
 * Provides metrics about a document.
 */
public interface IFileMetricsProvider
{
	/**
	 * Returns the metrics for this version.
	 */
	public IFileMetrics getMetrics( Version version );

	/**
	 * Invalidates cached metrics for this version.
	 */
	public void invalidate( Version version );
}

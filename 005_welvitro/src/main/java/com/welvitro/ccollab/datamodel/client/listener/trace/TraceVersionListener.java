/*
 * Logs each title change of a version at debug level, identifying the version by its name and
 * quoting the new title so that an empty title shows as ''.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.listener.IVersionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TraceVersionListener implements IVersionListener
{
	private static final Log LOG = LogFactory.getLog(TraceVersionListener.class);
	
	private String getLogId(IVersion version)
	{
		return version.getName();
	}
	
	public void titleChanged(IVersion version, String newTitle)
	{
		LOG.debug(getLogId(version) + " title changed to '" + newTitle + "'");
	}
}

/*
 * Logs title and version-type changes of a version at debug level, using the version's name as the
 * prefix. Both new values are quoted, so a null or empty title shows as 'null' or ''.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.VersionType;
import com.welvitro.ccollab.datamodel.client.listener.IVersionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TraceVersionListener implements IVersionListener {
    private static final Log LOG = LogFactory.getLog(TraceVersionListener.class);

    private String getLogId(IVersion version) {
        return version.getName();
    }

    @Override
    public void titleChanged(IVersion sender, String newTitle) {
        LOG.debug(getLogId(sender) + " title changed to '" + newTitle + "'");
    }

    @Override
    public void versionTypeChanged(IVersion sender, VersionType newVersionType) {
        LOG.debug(getLogId(sender) + " version type changed to '" + newVersionType + "'");
    }
}

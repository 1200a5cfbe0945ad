/*
 * Logs version title changes at debug level, labelling each message with the version's own name.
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


   @Override public void titleChanged(IVersion version, String newValue)
   {
      // The quotes show an empty title plainly in the log.
      LOG.debug(getLogId(version) + " title changed to '" + newValue + "'");
   }
}

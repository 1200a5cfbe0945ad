/*
 * Logs changes to a defect log entry's file version id and locator, prefixed by the id of the
 * defect the entry belongs to.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.listener.IDefectLogEntryListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TraceDefectLogEntryListener implements IDefectLogEntryListener
{
  private static final Log LOG = LogFactory.getLog( TraceDefectLogEntryListener.class );

  private String getLogId( IDefectLogEntry defectLogEntry )
  {
    // Every entry of the same defect gets the same prefix, because only the owning defect's id is
    // used.
    return "Defect Log ID " + defectLogEntry.getDefect().getId();
  }

  public void fileVersionIdChanged( IDefectLogEntry defectLogEntry, Integer fileVersionId )
  {
    // fileVersionId is an Integer, so a null value prints as "null".
    LOG.debug( getLogId( defectLogEntry ) + " file version id changed to " + fileVersionId );
  }

  public void locatorChanged( IDefectLogEntry defectLogEntry, ILocator locator )
  {
    LOG.debug( getLogId( defectLogEntry ) + " locator changed to '" + locator + "'" );
  }
}

/*
 * Writes a debug line for each defect change event: text, state, external name, and the reasons
 * the defect may not be modified, deleted or fixed. The prefix is the defect's debug name, and the
 * class keeps no per-defect state, so one instance can serve many defects.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs defect events at debug level. TraceConversationListener attaches one shared instance to
 * every added defect.
 */
class TraceDefectListener implements IDefectListener
{
  private static final Log LOG = LogFactory.getLog( TraceDefectListener.class );

  /**
   * Uses the debug name of the defect passed in, so message prefixes depend only on that defect,
   * never on this listener.
   */
  private String getLogId( IDefect defect )
  {
    return defect.getDebugName();
  }

  public void textChanged( IDefect defect, String newText )
  {
    // Quotes show where the text starts and ends, including leading or trailing spaces.
    LOG.debug( getLogId( defect ) + " text changed to '" + newText + "'" );
  }

  public void stateChanged( IDefect defect, DefectState newState )
  {
    LOG.debug( getLogId( defect ) + " state changed to " + newState );
  }

  public void whyNotAllowedToModifyChanged( IDefect defect, String whyNotAllowedToModify )
  {
    // Like every why-not-allowed message here, the reason is quoted, so an empty string logs as ''
    // and null as 'null'.
    LOG.debug( getLogId( defect ) + " why not allowed to modify changed to '" + whyNotAllowedToModify + "'" );
  }

  public void whyNotAllowedToDeleteChanged( IDefect defect, String whyNotAllowedToDelete )
  {
    LOG.debug( getLogId( defect ) + " why not allowed to delete changed to '" + whyNotAllowedToDelete + "'" );
  }

  public void externalNameChanged( IDefect defect, String externalName )
  {
    LOG.debug( getLogId( defect ) + " external name changed to '" + externalName + "'" );
  }

  public void whyNotAllowedToFixChanged( IDefect defect, String whyNotAllowedToFix )
  {
    LOG.debug( getLogId( defect ) + " why not allowed to fix changed to '" + whyNotAllowedToFix + "'" );
  }
}

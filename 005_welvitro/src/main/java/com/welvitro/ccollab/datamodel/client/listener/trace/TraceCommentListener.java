/*
 * Writes one debug log line for each comment event, prefixed by the comment's numeric id, and
 * changes no state.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TraceCommentListener implements ICommentListener
{
  private static final Log LOG = LogFactory.getLog( TraceCommentListener.class );

  /**
   * A comment with id 42 is logged as "Comment 42".
   */
  private String getLogId( IComment comment )
  {
    return "Comment " + Integer.toString( comment.getId() );
  }

  public void markedRead( IComment comment )
  {
    LOG.debug( getLogId( comment ) + " marked read" );
  }

  public void whyNotAllowedToRedactChanged( IComment comment, String whyNotAllowedToRedact )
  {
    // Single quotes mark where the reason text begins and ends in the log line.
    LOG.debug( getLogId( comment ) + " why not allowed to redact changed to '" + whyNotAllowedToRedact + "'" );
  }

  public void publishStateChanged( IComment comment, PublishState publishState )
  {
    LOG.debug( getLogId( comment ) + " publish state changed to " + publishState );
  }
}

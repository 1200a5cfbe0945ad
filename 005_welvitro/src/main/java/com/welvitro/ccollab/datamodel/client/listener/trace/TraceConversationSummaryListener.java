/*
 * Writes a debug line whenever a conversation summary's unread state, user thread state or
 * contains-user-comment flag changes. Each handler builds its prefix through getLogId, which takes
 * the file name and locator from the summary, then appends the new value.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryListener;
import com.welvitro.ccollab.datamodel.client.UserThreadState;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs conversation summary state changes at debug level.
 */
class TraceConversationSummaryListener implements IConversationSummaryListener
{
  private static final Log LOG = LogFactory.getLog( TraceConversationSummaryListener.class );

  /**
   * Called for every event, so the summary's getFile() must return non-null, or the call throws
   * before anything is logged.
   */
  private String getLogId( IConversationSummary convoSummary )
  {
    // FilenameUtils.getName drops the directories, e.g. src/app/Main.java logs as Main.java,
    // followed by the locator.
    return "Conversation on " + FilenameUtils.getName( convoSummary.getFile().getPath() ) + " on " + convoSummary.getLocator();
  }

  public void unreadStateChanged( IConversationSummary conversation, boolean isUnread )
  {
    // The message string is concatenated before LOG.debug is called, so it is built even when
    // debug logging is off.
    LOG.debug( getLogId( conversation ) + " unread state changed to " + isUnread );
  }

  public void stateChanged( IConversationSummary conversation, UserThreadState state )
  {
    LOG.debug( getLogId( conversation ) + " user thread state changed to " + state );
  }

  public void containsUserCommentChanged( IConversationSummary conversation, boolean containsUserComment )
  {
    LOG.debug( getLogId( conversation ) + " contains user comment changed to " + containsUserComment );
  }
}

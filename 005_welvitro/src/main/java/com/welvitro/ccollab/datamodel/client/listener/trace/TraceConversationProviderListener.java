/*
 * Logs each conversation-provider event at debug level, prefixed by the provider's name. It keeps
 * no state and attaches nothing to the conversations it reports.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TraceConversationProviderListener implements IConversationProviderListener
{
  private static final Log LOG = LogFactory.getLog( TraceConversationProviderListener.class );

  /**
   * The prefix is only the provider's name, so two providers with the same name produce lines that
   * look alike.
   */
  private String getLogId( IConversationProvider convoProvider )
  {
    return convoProvider.getName();
  }

  /**
   * The interval is logged as the raw int it was passed.
   */
  public void refreshIntervalChanged( IConversationProvider conversationProvider, int newRefreshInterval )
  {
    LOG.debug( getLogId( conversationProvider ) + " refresh interval changed to " + newRefreshInterval );
  }

  /**
   * Unlike TraceConversationListener, this only logs the new conversations and registers no
   * listener on them.
   */
  public void conversationsAdded( IConversationProvider conversationProvider, ArrayList<? extends IConversation> newConversations )
  {
    LOG.debug( getLogId( conversationProvider ) + " added converations " + newConversations );
  }

  /**
   * The why-not-allowed callbacks all put the new reason in single quotes, which shows exactly
   * where the text begins and ends.
   */
  public void whyNotAllowedToCreateCommentChanged( IConversationProvider conversationProvider, String whyNotAllowedToCreateComment )
  {
    LOG.debug( getLogId( conversationProvider ) + " why not allowed to create comment changed to '" + whyNotAllowedToCreateComment + "'" );
  }

  public void whyNotAllowedToCreateDefectChanged( IConversationProvider conversationProvider, String whyNotAllowedToCreateDefect )
  {
    LOG.debug( getLogId( conversationProvider ) + " why not allowed to create defect changed to '" + whyNotAllowedToCreateDefect + "'" );
  }

  public void whyNotAllowedToMarkReadChanged( IConversationProvider conversationProvider, String whyNotAllowedToMarkRead )
  {
    LOG.debug( getLogId( conversationProvider ) + " why not allowed to mark read changed to '" + whyNotAllowedToMarkRead + "'" );
  }

  public void whyNotAllowedToUploadContentChanged( IConversationProvider conversationProvider, String whyNotAllowedToUploadContent )
  {
    LOG.debug( getLogId( conversationProvider ) + " why not allowed to upload content change to '" + whyNotAllowedToUploadContent + "'" );
  }

  public void conversationsRemoved( IConversationProvider conversationProvider, ArrayList<? extends IConversation> removedConversations )
  {
    // Removed conversations appear by the string form of their list, so each entry prints as its
    // own toString.
    LOG.debug( getLogId( conversationProvider ) + " removed converations " + removedConversations );
  }
}

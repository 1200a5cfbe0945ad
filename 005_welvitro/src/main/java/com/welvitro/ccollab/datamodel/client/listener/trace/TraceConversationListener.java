/*
 * Logs conversation events at debug level and carries tracing down the model. When comments or
 * defects are added, it attaches its own comment, defect and custom-field trace listeners to them,
 * and it detaches the defect ones when defects are deleted. Each child listener is one instance
 * shared by every object it is attached to. The custom fields come from the conversation's
 * provider, and detaching walks that provider's field list as it stands at deletion time.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TraceConversationListener implements IConversationListener
{
  private static final Log LOG = LogFactory.getLog( TraceConversationListener.class );
  /**
   * These child listeners hold no per-object state, so one instance can serve every comment,
   * defect and field, and the same object is later passed to the remove calls.
   */
  private final ICommentListener commentListener = new TraceCommentListener();
  private final IDefectListener defectListener = new TraceDefectListener();
  private final ICustomFieldListener customFieldListener = new TraceCustomFieldListener();

  private String getLogId( IConversation convo )
  {
    return "Conversation originally on " + convo.getOriginLocator();
  }

  /**
   * The log shows the list's string form, so the text depends on how each comment prints itself.
   */
  public void commentsAdded( IConversation conversation, ArrayList<? extends IComment> newComments )
  {
    LOG.debug( getLogId( conversation ) + " added comments " + newComments );
    for ( IComment comment : newComments )
      comment.addCommentListener( commentListener );
  }

  public void defectsAdded( IConversation conversation, ArrayList<? extends IDefect> newDefects )
  {
    LOG.debug( getLogId( conversation ) + " added defects " + newDefects );
    for ( IDefect defect : newDefects )
    {
      defect.addDefectListener( defectListener );
      // Each defect gets one registration per defect custom field of the provider, and all of them
      // share customFieldListener.
      for ( ICustomField customField : conversation.getConversationProvider().getDefectCustomFields() )
        defect.addCustomFieldListener( customField, customFieldListener );
    }
  }

  public void defectsDeleted( IConversation conversation, ArrayList<? extends IDefect> deletedDefects )
  {
    LOG.debug( getLogId( conversation ) + " deleted defects " + deletedDefects );
    for ( IDefect defect : deletedDefects )
    {
      // Removal passes the same listener instances that defectsAdded registered, so the remove
      // calls can match them.
      defect.removeDefectListener( defectListener );
      for ( ICustomField customField : conversation.getConversationProvider().getDefectCustomFields() )
        defect.removeCustomFieldListener( customField, customFieldListener );
    }
  }

  public void whyNotAllowedToAcceptChanged( IConversation conversation, String whyNotAllowedToAccept )
  {
    LOG.debug( getLogId( conversation ) + " why not allowed to accept change to '" + whyNotAllowedToAccept + "'" );
  }

  public void isReadChanged( IConversation conversation, boolean isRead )
  {
    LOG.debug( getLogId( conversation ) + " read state changed to " + isRead );
  }

  public void userThreadStateChanged( IConversation conversation, UserThreadState state )
  {
    LOG.debug( getLogId( conversation ) + " user thread state changed to " + state );
  }
}

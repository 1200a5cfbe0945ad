/*
 * Logs changes to a review participant's role, assignment state and poke permission at debug
 * level. Each line is prefixed by the participant's debug name.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;
import com.welvitro.ccollab.datamodel.client.IRole;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TraceReviewParticipantListener implements IReviewParticipantListener
{
  private static final Log LOG = LogFactory.getLog( TraceReviewParticipantListener.class );

  private String getLogId( IReviewParticipant participant )
  {
    // The debug name is used as it is, so the log shows whatever text the participant gives for
    // it.
    return participant.getDebugName();
  }

  public void roleChanged( IReviewParticipant participant, IRole role )
  {
    // The role is printed through its string form.
    LOG.debug( getLogId( participant ) + " role changed to " + role );
  }

  public void stateChanged( IReviewParticipant participant, AssignmentState state )
  {
    LOG.debug( getLogId( participant ) + " state changed to " + state );
  }

  public void whyNotAllowedToPokeChanged( IReviewParticipant participant, String whyNotAllowedToPoke )
  {
    // Single quotes mark where the reason text begins and ends in the log line.
    LOG.debug( getLogId( participant ) + " why not allowed to poke changed to '" + whyNotAllowedToPoke + "'" );
  }
}

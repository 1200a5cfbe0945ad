/*
 * Writes a debug line for each review moving-on change: explanation, phase, author role flag, and
 * the per-activity-type reasons that block waiting or finishing. getLogId names the review through
 * its summary, and each handler appends a fixed phrase. Text values are quoted, while phase,
 * activity type and booleans print bare.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs review moving-on events at debug level.
 */
public class TraceReviewMovingOnListener implements IReviewMovingOnListener
{
  private static final Log LOG = LogFactory.getLog( TraceReviewMovingOnListener.class );

  /**
   * Needs getReviewSummary() to return a summary on every call, since its name is read for each
   * message.
   */
  private String getLogId( IReviewMovingOn movingOn )
  {
    // This trailing space doubles with each message's leading space.
    return movingOn.getReviewSummary().getName() + " Moving On ";
  }

  public void explanationChanged( IReviewMovingOn movingOn, String explanation )
  {
    LOG.debug( getLogId( movingOn ) + " explanation changed to '" + explanation + "'" );
  }

  public void phaseChanged( IReviewMovingOn movingOn, Phase phase )
  {
    // The phase prints through toString, unquoted, and a null phase prints as null without quotes.
    LOG.debug( getLogId( movingOn ) + " phase changed to " + phase );
  }

  public void whyNotAllowedToWaitChanged( IReviewMovingOn movingOn, ActivityType activityType, String whyNotAllowedToWait )
  {
    // Wait and finish reasons are per activity type, so the type is logged with each.
    LOG.debug( getLogId( movingOn ) + " activity type " + activityType + " why not allowed to wait changed to '" + whyNotAllowedToWait + "'" );
  }

  public void whyNotAllowedToFinishChanged( IReviewMovingOn movingOn, ActivityType activityType, String whyNotAllowedToFinish )
  {
    LOG.debug( getLogId( movingOn ) + " activity type " + activityType + " why not allowed to finish changed to '" + whyNotAllowedToFinish + "'" );
  }

  public void isAuthorRoleChanged( IReviewMovingOn movingOn, boolean isAuthorRole )
  {
    // Produces, e.g., 'R1 Moving On  is author role changed to true', with the double space from
    // getLogId.
    LOG.debug( getLogId( movingOn ) + " is author role changed to " + isAuthorRole );
  }
}

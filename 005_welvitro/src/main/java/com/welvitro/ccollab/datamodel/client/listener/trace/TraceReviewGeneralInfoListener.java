/*
 * Writes one debug line per change to a review's general info: title, dates, access, upload
 * restriction, report page access, reject reason and a set of why-not-allowed reasons. Every
 * handler starts from getLogId, which names the review through its summary, then appends a fixed
 * phrase and the new value. String values are quoted, while Date, ReviewAccess and boolean values
 * print bare through toString.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs review general info events at debug level.
 */
public class TraceReviewGeneralInfoListener implements IReviewGeneralInfoListener
{
  private static final Log LOG = LogFactory.getLog( TraceReviewGeneralInfoListener.class );

  /**
   * Calls getReviewSummary().getName() on every event, so a review summary must be present for any
   * handler to log.
   */
  private String getLogId( IReviewGeneralInfo generalInfo )
  {
    // This trailing space plus the leading space in each message gives a double space, e.g. 'R1
    // General Info  title changed to ...'.
    return generalInfo.getReviewSummary().getName() + " General Info ";
  }

  public void titleChanged( IReviewGeneralInfo generalInfo, String title )
  {
    LOG.debug( getLogId( generalInfo ) + " title changed to '" + title + "'" );
  }

  public void completionDateChanged( IReviewGeneralInfo generalInfo, Date completionDate )
  {
    // Date.toString formats in the JVM default time zone, and null prints as 'null'.
    LOG.debug( getLogId( generalInfo ) + " completion date changed to " + completionDate );
  }

  public void whyNotAllowedToCancelChanged( IReviewGeneralInfo generalInfo, String whyNotAllowedToCancel )
  {
    // Reasons are quoted so blank values remain visible.
    LOG.debug( getLogId( generalInfo ) + " why not allowed to cancel changed to '" + whyNotAllowedToCancel + "'" );
  }

  public void whyNotAllowedToModifyChanged( IReviewGeneralInfo generalInfo, String whyNotAllowedToModify )
  {
    LOG.debug( getLogId( generalInfo ) + " why not allowed to modify changed to '" + whyNotAllowedToModify + "'" );
  }

  public void whyNotAllowedToModifyParticipantsChanged( IReviewGeneralInfo generalInfo, String whyNotAllowedToModifyParticipants )
  {
    LOG.debug( getLogId( generalInfo ) + " why not allowed to modify participants changed to '" + whyNotAllowedToModifyParticipants + "'" );
  }

  public void whyNotAllowedToReopenChanged( IReviewGeneralInfo generalInfo, String whyNotAllowedToReopen )
  {
    // The message spells it 're-open' while the method says Reopen, so log searches must use the
    // hyphenated form.
    LOG.debug( getLogId( generalInfo ) + " why not allowed to re-open changed to '" + whyNotAllowedToReopen + "'" );
  }

  public void rejectReasonTextChanged( IReviewGeneralInfo generalInfo, String rejectReason )
  {
    LOG.debug( getLogId( generalInfo ) + " reject reason text changed to '" + rejectReason + "'" );
  }

  /**
   * Pairs with deadlineTextChanged: this one logs the Date unquoted, and that one logs the text
   * quoted, so the two forms can be compared in the log.
   */
  public void deadlineChanged( IReviewGeneralInfo generalInfo, Date deadline )
  {
    LOG.debug( getLogId( generalInfo ) + " deadline changed to " + deadline );
  }

  public void deadlineTextChanged( IReviewGeneralInfo generalInfo, String deadlineText )
  {
    LOG.debug( getLogId( generalInfo ) + " deadline text changed to '" + deadlineText + "'" );
  }

  /**
   * ReviewAccess prints through its toString, without quotes.
   */
  public void reviewAccessChanged( IReviewGeneralInfo generalInfo, ReviewAccess reviewAccess )
  {
    LOG.debug( getLogId( generalInfo ) + " review access changed to " + reviewAccess );
  }

  public void restrictUploadChanged( IReviewGeneralInfo generalInfo, boolean uploadRestricted )
  {
    // Booleans print as true or false, so the line reads, e.g., 'restrict upload changed to true'.
    LOG.debug( getLogId( generalInfo ) + " restrict upload changed to " + uploadRestricted );
  }

  public void whyNotAllowedToUnCancelChanged( IReviewGeneralInfo generalInfo, String whyNotAllowedToUnCancel )
  {
    // Logged as 'uncancel', lowercase and unhyphenated, unlike the 're-open' message.
    LOG.debug( getLogId( generalInfo ) + " why not allowed to uncancel changed to '" + whyNotAllowedToUnCancel + "'" );
  }

  public void whyNotAllowedToAddReviewPoolParticipantChanged( IReviewGeneralInfo generalInfo, String whyNotAllowedToAddReviewPoolParticipant )
  {
    LOG.debug( getLogId( generalInfo ) + " why not allowed to add review pool participant changed to '" + whyNotAllowedToAddReviewPoolParticipant + "'" );
  }

  public void whyNotAllowedToRejectChanged( IReviewGeneralInfo generalInfo, String whyNotAllowedToReject )
  {
    LOG.debug( getLogId( generalInfo ) + " why not allowed to reject changed to '" + whyNotAllowedToReject + "'" );
  }

  public void whyNotAllowedToArchiveChanged( IReviewGeneralInfo generalInfo, String whyNotAllowedToArchive )
  {
    LOG.debug( getLogId( generalInfo ) + " why not allowed to archive changed to '" + whyNotAllowedToArchive + "'" );
  }

  /**
   * Though named without the Changed suffix, it logs like the other boolean handlers, with
   * 'changed to' and the new flag appended.
   */
  public void isAllowedToAccessDetailedReportPage( IReviewGeneralInfo generalInfo, boolean isAllowedToAccessDetailedReportPage )
  {
    LOG.debug( getLogId( generalInfo ) + " is allowed to access detailed report page changed to " + isAllowedToAccessDetailedReportPage );
  }
}

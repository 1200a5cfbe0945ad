/*
 * Traces a review summary and, through child listeners, the participants, defect log entries and
 * SCM materials it holds, writing every change at debug level. On each add event it registers the
 * matching child listener on every new item, and on each removal event it unregisters that same
 * instance, so tracing follows items in and out of the review. The three child listeners are
 * created once per object and shared by all items of their kind. Messages are labelled by the
 * review's name alone, without a type prefix.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.IDefectLogEntryListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Public, unlike the package-private listeners it creates, so code outside this package attaches
 * this one and gets the rest of the trace through it.
 */
public class TraceReviewSummaryListener implements IReviewSummaryListener
{
   private static final Log LOG = LogFactory.getLog(TraceReviewSummaryListener.class);

   /**
    * Shared by every participant; removal in participantsRemoved depends on it being the same
    * object that was added.
    */
   private final IReviewParticipantListener participantListener = new TraceReviewParticipantListener();

   /**
    * Shared by every defect log entry added to or deleted from the review.
    */
   private final IDefectLogEntryListener defectLogEntryListener = new TraceDefectLogEntryListener();

   /**
    * Shared by every SCM materials item of the review.
    */
   private final IScmMaterialsListener scmMaterialsListener = new TraceScmMaterialsListener();

   /**
    * Returns the review name as is, so messages read e.g. "My review name changed to 'New'".
    */
   private String getLogId(IReviewSummary reviewSummary)
   {
      return reviewSummary.getName();
   }


   @Override public void nameChanged(IReviewSummary reviewSummary, String newValue)
   {
      LOG.debug(getLogId(reviewSummary) + " name changed to '" + newValue +"'");
   }


   @Override public void isCommitTodoChanged(IReviewSummary reviewSummary, boolean newValue)
   {
      LOG.debug(getLogId(reviewSummary) + " isCommitTodo changed to '" + newValue + "'");

   }


   @Override public void participantsAdded(IReviewSummary reviewSummary,
                                           ArrayList<? extends IReviewParticipant> newValue)
   {
      LOG.debug(getLogId(reviewSummary) + " added participants: " + newValue);
      // Attaches the participant trace listener to each participant reported as added.
      for (IReviewParticipant participant : newValue)
         participant.addParticipantListener(participantListener);
   }


   @Override public void participantsRemoved(IReviewSummary reviewSummary,
                                             ArrayList<? extends IReviewParticipant> removedItems)
   {
      LOG.debug(getLogId(reviewSummary) + " removed participants: " + removedItems);
      // Detaches the same shared instance so removed participants stop being traced.
      for (IReviewParticipant participant : removedItems)
         participant.removeParticipantListener(participantListener);
   }


   @Override public void defectLogAdded(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> newValue)
   {
      LOG.debug(getLogId(reviewSummary) + " defect log entries added: " + newValue);
      for (IDefectLogEntry defectLogEntry : newValue)
         defectLogEntry.addDefectLogEntryListener(defectLogEntryListener);
   }


   @Override public void defectLogDeleted(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> newValue)
   {
      LOG.debug(getLogId(reviewSummary) + " defect log entries deleted: " + newValue);
      // The list named newValue holds the entries being deleted; each loses the shared defect log
      // listener.
      for (IDefectLogEntry defectLogEntry : newValue)
         defectLogEntry.removeDefectLogEntryListener(defectLogEntryListener);
   }


   @Override public void scmMaterialsAdded(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> newValue)
   {
      LOG.debug(getLogId(reviewSummary) + " SCM materials added: " + newValue);
      // Registers the shared materials listener on each new SCM materials item.
      for (IScmMaterials scmMaterials : newValue)
         scmMaterials.addMaterialsListener(scmMaterialsListener);
   }


   @Override public void scmMaterialsDeleted(IReviewSummary reviewSummary,
                                             ArrayList<? extends IScmMaterials> removedItems)
   {
      LOG.debug(getLogId(reviewSummary) + " SCM materials removed: " + removedItems);
      // Unregisters the instance added in scmMaterialsAdded.
      for (IScmMaterials scmMaterials : removedItems)
         scmMaterials.removeMaterialsListener(scmMaterialsListener);
   }
}

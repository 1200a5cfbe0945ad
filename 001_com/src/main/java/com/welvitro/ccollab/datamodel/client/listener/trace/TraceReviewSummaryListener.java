/*
 * Root of the trace listener tree: logs every change to a review summary and attaches or detaches
 * a dedicated trace listener on child objects as they appear or disappear. Participants, defect
 * log entries, remote system items and SCM materials each get one listener instance, created with
 * this object and shared by all children of that kind. SCM materials in turn pass tracing on to
 * changelists, then files, then conversations. Children receive their listeners from the add
 * handlers below, and each remove handler passes back the very instance its add handler attached.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.IReviewChecklist;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.ITemplateChecklist;
import com.welvitro.ccollab.datamodel.client.listener.IDefectLogEntryListener;
import com.welvitro.ccollab.datamodel.client.listener.IRemoteSystemItemListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TraceReviewSummaryListener implements IReviewSummaryListener {
    private static final Log LOG = LogFactory.getLog(TraceReviewSummaryListener.class);

    /**
     * Four child listeners, each built once per summary listener. The add and remove handlers must
     * use the same field, so that a later remove call receives the object that was added.
     */
    private final IReviewParticipantListener participantListener = new TraceReviewParticipantListener();
    private final IDefectLogEntryListener defectLogEntryListener = new TraceDefectLogEntryListener();
    private final IRemoteSystemItemListener remoteSystemItemListener = new TraceRemoteSystemItemListener();
    private final IScmMaterialsListener scmMaterialsListener = new TraceScmMaterialsListener();

    private String getLogId(IReviewSummary sender) {
        // The summary's name is the only prefix, with no type word as in the changelist and file
        // traces, e.g. name R7 gives "R7 added participants: [...]".
        return sender.getName();
    }

    @Override
    public void nameChanged(IReviewSummary sender, String newName) {
        LOG.debug(getLogId(sender) + " name changed to '" + newName + "'");
    }

    @Override
    public void isCommitTodoChanged(IReviewSummary sender, boolean isCommitTodo) {
        // Booleans are quoted, e.g. "R7 isCommitTodo changed to 'true'".
        LOG.debug(getLogId(sender) + " isCommitTodo changed to '" + isCommitTodo + "'");
    }

    @Override
    public void participantsAdded(IReviewSummary sender, ArrayList<? extends IReviewParticipant> addedParticipants) {
        LOG.debug(getLogId(sender) + " added participants: " + addedParticipants);
        // Every added participant receives the same participantListener. Reporting a participant
        // twice calls addParticipantListener twice with that instance, and how the duplicate is
        // stored depends on the participant.
        for (IReviewParticipant participant : addedParticipants) {
            participant.addParticipantListener(participantListener);
        }
    }

    @Override
    public void participantsRemoved(IReviewSummary sender, ArrayList<? extends IReviewParticipant> removedParticipants) {
        LOG.debug(getLogId(sender) + " removed participants: " + removedParticipants);
        for (IReviewParticipant participant : removedParticipants) {
            participant.removeParticipantListener(participantListener);
        }
    }

    @Override
    public void reviewChecklistAdded(IReviewSummary sender, List<? extends IReviewChecklist> addedChecklists) {
        // Checklist events are only logged; no listener is attached to checklists or template
        // checklists.
        LOG.debug(getLogId(sender) + " added participants: " + addedChecklists);
    }

    @Override
    public void reviewChecklistRemoved(IReviewSummary sender, List<? extends IReviewChecklist> removedChecklists) {
        LOG.debug(getLogId(sender) + " removed participants: " + removedChecklists);
    }

    @Override
    public void templateChecklistChanged(IReviewSummary sender, List<? extends ITemplateChecklist> changedChecklists) {
        LOG.debug(getLogId(sender) + " changed template checklists: " + changedChecklists);
    }

    @Override
    public void defectLogAdded(IReviewSummary sender, ArrayList<? extends IDefectLogEntry> addedDefectLog) {
        LOG.debug(getLogId(sender) + " defect log entries added: " + addedDefectLog);
        // Defect log entries are tracked the same way as participants, with one shared listener
        // added per entry.
        for (IDefectLogEntry defectLogEntry : addedDefectLog) {
            defectLogEntry.addDefectLogEntryListener(defectLogEntryListener);
        }
    }

    @Override
    public void defectLogDeleted(IReviewSummary sender, ArrayList<? extends IDefectLogEntry> removedDefectLog) {
        LOG.debug(getLogId(sender) + " defect log entries deleted: " + removedDefectLog);
        for (IDefectLogEntry defectLogEntry : removedDefectLog) {
            defectLogEntry.removeDefectLogEntryListener(defectLogEntryListener);
        }
    }

    @Override
    public void remoteSystemItemsAdded(IReviewSummary sender, ArrayList<? extends IRemoteSystemItem> addedRemoteSystemItems) {
        LOG.debug(getLogId(sender) + " remoteSystemItems added: " + addedRemoteSystemItems);
        for (IRemoteSystemItem workItem : addedRemoteSystemItems) {
            workItem.addIRemoteSystemItemListener(remoteSystemItemListener);
        }
    }

    @Override
    public void remoteSystemItemsDeleted(IReviewSummary sender, ArrayList<? extends IRemoteSystemItem> deletedRemoteSystemItems) {
        LOG.debug(getLogId(sender) + " remoteSystemItems deleted: " + deletedRemoteSystemItems);
        for (IRemoteSystemItem workItem : deletedRemoteSystemItems) {
            // Mirrors the add handler by passing the same field, so an item added earlier gets
            // back exactly the object it was given.
            workItem.removeIRemoteSystemItemListener(remoteSystemItemListener);
        }
    }

    @Override
    public void hasOpenDefectsChanged(IReviewSummary sender, boolean hasOpenDefects) {
        LOG.debug(getLogId(sender) + " hasOpenDefects changed to '" + hasOpenDefects + "'");
    }

    @Override
    public void scmMaterialsAdded(IReviewSummary sender, ArrayList<? extends IScmMaterials> addedScmMaterials) {
        LOG.debug(getLogId(sender) + " SCM materials added: " + addedScmMaterials);
        for (IScmMaterials scmRepo : addedScmMaterials) {
            // Attaching the SCM materials listener is what starts tracing of changelists and,
            // through them, files and conversations.
            scmRepo.addMaterialsListener(scmMaterialsListener);
        }        
    }

    @Override
    public void scmMaterialsDeleted(IReviewSummary sender, ArrayList<? extends IScmMaterials> removedScmMaterials) {
        LOG.debug(getLogId(sender) + " SCM materials removed: " + removedScmMaterials);
        for (IScmMaterials scmRepo : removedScmMaterials) {
            // Removing it from a materials object stops further changelist events from that object
            // reaching this trace; listeners already attached to its changelists are not touched
            // here.
            scmRepo.removeMaterialsListener(scmMaterialsListener);
        }
    }
 
}

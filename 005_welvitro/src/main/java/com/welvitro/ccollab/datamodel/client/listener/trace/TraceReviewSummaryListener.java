/*
 * Entry point of the tracing listeners. It logs changes to a review summary at debug level. When
 * participants, defect log entries or SCM materials are added or removed, it attaches or detaches
 * a matching tracing listener on each one. Through the SCM materials tracer, tracing reaches
 * changelists, their files and those files' conversations, so registering this one listener on a
 * review summary traces the whole tree as children arrive. Children that already exist at
 * registration get no tracer, because listeners are attached only in the add callbacks. Each child
 * type uses one listener instance, shared by all children of that type.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.listener.IDefectLogEntryListener;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TraceReviewSummaryListener implements IReviewSummaryListener
{
	private static final Log LOG = LogFactory.getLog(TraceReviewSummaryListener.class);
	
	/**
	 * These three fields are each created once per tracer and reused for every child of their
	 * type, so a remove callback can detach the very object its add callback attached.
	 */
	private final IReviewParticipantListener participantListener = new TraceReviewParticipantListener();
	private final IDefectLogEntryListener defectLogEntryListener = new TraceDefectLogEntryListener();
	private final IScmMaterialsListener scmMaterialsListener = new TraceScmMaterialsListener();
	
	private String getLogId(IReviewSummary reviewSummary)
	{
		// Unlike the other tracers there is no type prefix, so messages start with the bare review
		// name.
		return reviewSummary.getName();
	}

	public void nameChanged(IReviewSummary reviewSummary, String name)
	{
		LOG.debug(getLogId(reviewSummary) + " name changed to '" + name + "'");
	}

	public void participantsAdded(IReviewSummary reviewSummary, List<? extends IReviewParticipant> addedParticipants)
	{
		LOG.debug(getLogId(reviewSummary) + " added participants: " + addedParticipants);
		// Attaching here, inside the add callback, is what makes each participant's later changes
		// appear in the log.
		for(IReviewParticipant participant : addedParticipants)
		{
			participant.addParticipantListener(participantListener);
		}
	}
	
	public void participantsRemoved(IReviewSummary reviewSummary, List<? extends IReviewParticipant> removedParticipants)
	{
		LOG.debug(getLogId(reviewSummary) + " removed participants: " + removedParticipants);
		for(IReviewParticipant participant : removedParticipants)
		{
			// Passes the same shared instance that participantsAdded attached, so the detach
			// matches.
			participant.removeParticipantListener(participantListener);
		}
	}

	public void defectLogAdded(IReviewSummary reviewSummary, List<? extends IDefectLogEntry> addedDefectLog)
	{
		LOG.debug(getLogId(reviewSummary) + " defect log entries added: " + addedDefectLog);
		for(IDefectLogEntry defectLogEntry : addedDefectLog)
		{
			// Each new defect log entry gets the shared entry tracer; an empty list only produces
			// the log line.
			defectLogEntry.addDefectLogEntryListener(defectLogEntryListener);
		}
	}
	
	public void defectLogDeleted(IReviewSummary reviewSummary, List<? extends IDefectLogEntry> deletedDefectLog)
	{
		LOG.debug(getLogId(reviewSummary) + " defect log entries deleted: " + deletedDefectLog);
		for(IDefectLogEntry defectLogEntry : deletedDefectLog)
		{
			defectLogEntry.removeDefectLogEntryListener(defectLogEntryListener);
		}
	}

	public void scmMaterialsAdded(IReviewSummary reviewSummary, List<? extends IScmMaterials> addedScmMaterials)
	{
		LOG.debug(getLogId(reviewSummary) + " SCM materials added: " + addedScmMaterials);
		for(IScmMaterials scmMaterials : addedScmMaterials)
		{
			// This is where tracing continues down the tree: the materials tracer in turn attaches
			// changelist tracers, which attach file tracers.
			scmMaterials.addMaterialsListener(scmMaterialsListener);
		}
	}
	
	public void scmMaterialsDeleted(IReviewSummary reviewSummary, List<? extends IScmMaterials> removedScmMaterials)
	{
		LOG.debug(getLogId(reviewSummary) + " SCM materials removed: " + removedScmMaterials);
		for(IScmMaterials scmMaterials : removedScmMaterials)
		{
			scmMaterials.removeMaterialsListener(scmMaterialsListener);
		}
	}
}

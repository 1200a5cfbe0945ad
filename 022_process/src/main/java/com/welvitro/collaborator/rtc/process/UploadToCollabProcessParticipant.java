/*
 * Runs as a process participant on work item saves and decides whether to queue a task that
 * creates or updates a review or a task that adds approvals to a linked review. It exits early
 * unless the save carries a work item whose workflow state changed or whose approvals gained an
 * entry. The participant configuration supplies the allowed types, states and statuses and the
 * connection info. The chosen task is queued through the transaction service to run after the
 * outermost transaction, and it receives the work item together with either the configuration or
 * the connection.
 */
package com.welvitro.collaborator.rtc.process;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.runtime.IOperationParticipant;
import com.ibm.team.process.common.advice.runtime.IParticipantInfoCollector;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.welvitro.scm.impl.rtc.CheckAccessUtils;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EObject;

public class UploadToCollabProcessParticipant extends AbstractService implements IOperationParticipant  
{

	/**
	 * @param AdvisableOperation operation
	 * @param IProcessConfigurationElement participantConfig
	 * @param IParticipantInfoCollector collector
	 * @param IProgressMonitor monitor
	 * @throws TeamRepositoryException
	 * @see com.ibm.team.process.common.advice.runtime.IOperationParticipant
	 */
	public void run(AdvisableOperation operation, IProcessConfigurationElement participantConfig, IParticipantInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException  
	{
		getLog().debug("UploadToCollabProcessParticpant running");
		
		final Object operationData = operation.getOperationData();
		if (!(operationData instanceof ISaveParameter))
		{
			getLog().debug("UploadToCollabProcessParticpant quitting early because operation data is not an ISaveParameter");
			return;
		}
		
		getLog().debug("UploadToCollabProcessParticpant checking work item state");
		
		final ISaveParameter saveParameter = (ISaveParameter)operationData;
		final IItem newItem = saveParameter.getNewState().getFullState();
		if (!(newItem instanceof IWorkItem))
		{
			getLog().debug("UploadToCollabProcessParticpant quitting early because save parameter is not an IWorkItem, is a: " + newItem.getClass());
			return;
		}
		final IWorkItem currentWorkItem = (IWorkItem)newItem;

		/*
		 * we are only interested in certain work items that have a given state changed to
		 * something. We just look at the new state for the item and make sure it is in
		 * the right set of states. However, note that if we do a FULL update to the work
		 * item which does not change the status -- but which triggers us here -- we will
		 * then skip the upload, even if this update caused a difference between filter
		 * parameters and actual review state.
		 */
		final IWorkItemCommon workItemCommon = getService(IWorkItemCommon.class);
		final IWorkflowInfo workFlowInfo = workItemCommon.findWorkflowInfo(currentWorkItem, monitor);
		// Compares state names rather than raw state ids, so the old and new states resolve
		// through the same workflow.
		final String currentState = workFlowInfo.getStateName(currentWorkItem.getState2());
		getLog().debug("WorkItem current state: " + currentState);
		
		boolean workItemStateChanged = false;
		
		// On creation there is no old state, so workItemStateChanged stays false; a new item can
		// only reach the approval branch and never the upload branch.
		if (!saveParameter.isCreation())
		{
			final IWorkItem oldWorkItem = (IWorkItem)saveParameter.getOldState().getFullState();
			final String oldState = workFlowInfo.getStateName(oldWorkItem.getState2());
			getLog().debug("WorkItem oldState state: " + oldState);
			// For example, a move from "New" to "In Progress" sets this to true, while a save that
			// keeps the state "New" leaves it false.
			workItemStateChanged = !currentState.equals(oldState);
		}
		boolean approvalAdditions = hasApprovalAddition(saveParameter);
		if (!workItemStateChanged && !approvalAdditions)
		{
			getLog().debug("UploadToCollabProcessParticpant quitting early because work item state is not changed");
			return;
		}
		
		getLog().debug("UploadToCollabProcessParticpant processing configuration");
		
		// The configuration is built on both branches, because the upload task needs the
		// configuration and the approval task needs its connection info.
		final Configuration config = Configuration.create(participantConfig);
		final ConnectionInfo connection = config.getConnectionInfo();

		if (getLog().isDebugEnabled())
		{
			getLog().debug("UploadToCollabProcessParticipant allowing types: " + config.getTypes());
			getLog().debug("UploadToCollabProcessParticipant allowing states: " + config.getStates());
			getLog().debug("UploadToCollabProcessParticipant allowing statuses: " + config.getStatuses());
		}

		// allow for localization of the type of this work item for display to the user
		String type = currentWorkItem.getWorkItemType();
		List<IWorkItemType> workItemTypes = workItemCommon.findWorkItemTypes(currentWorkItem.getProjectArea(), 
		                                                                     new NullProgressMonitor());
		// The first type whose identifier matches supplies the display name; if none matches, the
		// raw identifier is passed to the status check.
		for (IWorkItemType workItemType : workItemTypes)
		{
			if (workItemType.getIdentifier().equals(type))
			{
				type = workItemType.getDisplayName();
				break;
			}
		}

		// only continue if the new state of the work item is in the statuses configured
		if (workItemStateChanged && CheckAccessUtils.checkAllowedStatus(config, type, currentState))
		{
			getLog().debug("UploadToCollabProcessParticpant starting upload task");

			// The queued task identifiers must match tasks registered under this plugin id, and
			// the work item and configuration go in an EObject array, so Configuration must be an
			// EObject.
			final ITransactionService transactionService = getService(ITransactionService.class);
			transactionService.executeTaskAfterCurrentOutermostTransaction("com.welvitro.collaborator.rtc.process",
					                                                       "com.welvitro.collaborator.rtc.process.createOrUpdateReviewTask",
					                                                       new EObject[] { (EObject)currentWorkItem, config });
		}
		else if (approvalAdditions && config.updateReviewers())
		{
			// Reached when approvals were added and either the state did not change or its new
			// status is not allowed for this type, and only when the configuration enables
			// reviewer updates.
			getLog().debug("UploadToCollabProcessParticpant starting add approvals to review task");
			
			final ITransactionService transactionService = getService(ITransactionService.class);
			transactionService.executeTaskAfterCurrentOutermostTransaction("com.welvitro.collaborator.rtc.process",
                                                                           "com.welvitro.collaborator.rtc.process.addApprovalsToLinkedReviewTask",
                                                                           new EObject[] { (EObject)currentWorkItem, connection });
		}
		getLog().debug("UploadToCollabProcessParticpant done running");
	}
	
	/**
	 * Returns true when the new approval list holds an approval with no match in the old one. For
	 * example, old {A,B} and new {A,C} gives true, while old {A,B} and new {A} gives false,
	 * because removals alone do not count.
	 */
	private boolean hasApprovalAddition(ISaveParameter saveParameter) 
	{
		IWorkItem newState = (IWorkItem) saveParameter.getNewState();
		IWorkItem oldState = (IWorkItem) saveParameter.getOldState();
		// A null old state, as on creation, counts as having no approvals, so any approval on the
		// new state counts as an addition.
		List<IApproval> oldApprovals = oldState == null ? Collections.<IApproval>emptyList(): oldState.getApprovals().getContents();
		List<IApproval> newApprovals = newState == null ? Collections.<IApproval>emptyList(): newState.getApprovals().getContents();
		return !containsAll(oldApprovals, newApprovals);
	}

	/**
	 * Checks that each entry of contained matches some entry of container, using the approver and
	 * descriptor comparison below rather than object equality.
	 */
	private boolean containsAll(List<IApproval> container, List<IApproval> contained) 
	{
		// If container has fewer entries than contained, some entry of contained cannot have a
		// match here, so the method returns false without scanning.
		if (container.size() < contained.size()) 
		{
			return false;
		}
		for (IApproval toCheck : contained) 
		{
			boolean found = false;
			for (IApproval fromContainer : container) 
			{
				// Keeps scanning after a match has been found; the result is the same, only the
				// number of comparisons changes.
				found |= equals(toCheck, fromContainer);
			}
			if (!found) 
			{
				return false;
			}
		}
		return true;
	}

	private boolean equals(IApproval app1, IApproval app2) 
	{
		// A null approval never matches, not even another null, so null entries in the new list
		// always count as additions.
		if (app1 == null || app2 == null) 
		{
			return false;
		}
		// Two approvals match when they have the same approver item id, the same descriptor type
		// identifier and the same descriptor name.
		return app1.getApprover().getItemId().equals(app2.getApprover().getItemId())
				&& app1.getDescriptor().getTypeIdentifier()
						.equals(app2.getDescriptor().getTypeIdentifier())
						&& app1.getDescriptor().getName()
						.equals(app2.getDescriptor().getName());
	}

}

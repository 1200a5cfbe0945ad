/*
 * Acts as a process participant for closed change set saves. When a save adds links from a change
 * set to work items, it schedules one AddChangeSetToLinkedReviewTask per linked work item to run
 * after the outermost transaction. Operation data of any other type, and change types other than
 * ADD_LINK, return without scheduling anything. The participant's process configuration is turned
 * into one Configuration, and every scheduled task receives that same object.
 */
package com.welvitro.collaborator.rtc.process;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.runtime.IOperationParticipant;
import com.ibm.team.process.common.advice.runtime.IParticipantInfoCollector;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.scm.common.process.SaveClosedChangeSetOperationData;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;

public class ChangeSetModifiedOperationParticipant extends AbstractService
										 		   implements IOperationParticipant {

	/* (non-Javadoc)
	 * @see com.ibm.team.process.common.advice.runtime.IOperationParticipant#run(com.ibm.team.process.common.advice.AdvisableOperation, com.ibm.team.process.common.IProcessConfigurationElement, com.ibm.team.process.common.advice.runtime.IParticipantInfoCollector, org.eclipse.core.runtime.IProgressMonitor)
	 */
    public void run(final AdvisableOperation operation, IProcessConfigurationElement config,
            IParticipantInfoCollector collector, IProgressMonitor monitor)
            throws TeamRepositoryException
    {
        Object rawOpData = operation.getOperationData();
        // Any operation whose data is not a closed change set save is ignored.
        if (!(rawOpData instanceof  SaveClosedChangeSetOperationData)) {
            return;
        }
        
        Log log = getLog();
        List<IWorkItemHandle> workItemHandles = new ArrayList<IWorkItemHandle>();
        SaveClosedChangeSetOperationData data = (SaveClosedChangeSetOperationData)rawOpData;
        // It reaches each task as data[2] and supplies the connection, the retries and the retry
        // delay.
        Configuration conf = Configuration.create(config);
        
        // When a new link of a work item to the change set is added, then
        // register a post outermost transaction task to add the change set
        // to Code Collaborator.
        switch (data.getChangeType()) {
	        case ADD_LINK:
		        // Of the added links, only work item handles are kept, and other item handles are
		        // skipped.
		        for (IItemHandle itemHandle : data.getLinks()) {
		            if (itemHandle instanceof IWorkItemHandle) {
		                workItemHandles.add((IWorkItemHandle)itemHandle);
		            }
		        }
		        break;
	        // Removed links and changes to the change set's contents schedule nothing.
	        case DELETE_LINK:
	        case REMOVE_CHANGES:
	        case REPLACE_CHANGES:
	        case UNDO_CHANGES:
	        case UPDATE:
	        default: break;
        }
        
        // The list is empty when the change type was not ADD_LINK or when none of the added links
        // was a work item.
        if (workItemHandles.size() == 0) {
        	log.debug("No Work Items Added");
            return;
        }
        
		IRepositoryItemService ris = getService(IRepositoryItemService.class);
		// The handles are fetched as full items because the scheduled task casts its second
		// element to IWorkItem.
		IItem[] wis = ris.fetchItems(workItemHandles.toArray(new IItemHandle[0]),
		                                 IRepositoryItemService.COMPLETE);
		
    	ITransactionService transactionService = getService(ITransactionService.class);
    	String processAreaId = "com.welvitro.collaborator.rtc.process";
    	
        // Each task gets the change set, the work item and conf in that order, which must match
        // the indexes that AddChangeSetToLinkedReviewTask reads.
        for (IItem wi: wis) {
        	log.debug("ChangeSetModifiedOperationParticipant starting add approvals to review task");        		
        	
        	// Execute after the outermost transaction is completed
        	transactionService.executeTaskAfterCurrentOutermostTransaction(processAreaId, 
        			AddChangeSetToLinkedReviewTask.TASK_ID, new EObject[] {
        			(EObject) data.getChangeSet(), (EObject) wi, (EObject) conf
                });
        }
    }

   
}

/*
 * Adds an RTC change set as a change list to the Collaborator review linked to a work item, after
 * the outermost transaction succeeds. transactionSucceeded hands off to doAddChangeLists, which
 * reads the change set, work item and Configuration from data[0], data[1] and data[2]. It polls
 * wrapChangeSet, using the configured retries and delay, until the work item shows a link to that
 * change set. It then logs in, finds the review and uploads the single wrapped change set, logging
 * any failure instead of propagating it.
 */
package com.welvitro.collaborator.rtc.process;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.jsonrpc.user.UserInfo;

import java.util.Collections;

import org.apache.commons.logging.Log;
import org.eclipse.emf.ecore.EObject;

public class AddChangeSetToLinkedReviewTask extends AbstractPostOutermostTransactionTask
{
	public static final String TASK_ID = "com.welvitro.collaborator.rtc.process.addChangeSetToLinkedReviewTask";

	@Override
	public String getTaskId() {
		return TASK_ID;
	}
	
	@Override
	public void transactionFailed(EObject[] data) {}

	@Override
	public void transactionSucceeded(EObject[] data, boolean readOnly) {
		try {
			doAddChangeLists(data);
		}
		catch (Exception e) {
			getLog().error("Exception while adding a changeset to linked review:", e);
		}
    }
    
    private void doAddChangeLists(EObject[] data) throws TeamRepositoryException, CollabClientException {
		ICollaboratorService collabService = getService(ICollaboratorService.class).getActualService();
		Log log = getLog();

		IChangeSet changeSet = (IChangeSet) data[0];
		IWorkItem workItem = (IWorkItem) data[1];
		Configuration conf = (Configuration) data[2];
		
		ConnectionInfo connectionInfo = conf.getConnectionInfo();
        
        // Retries are set to at least 1 because
        // the link to the changeset might not
        // have been saved yet
		int retries = conf.getRetries() != null && conf.getRetries().intValue() >= 1 ? conf.getRetries() : 1;
		// A null or negative delay becomes 0, so the attempts run back to back.
		int retryDelay = conf.getRetryDelayMs() != null && conf.getRetryDelayMs() >= 0 ? conf.getRetryDelayMs() : 0; // default is 0ms 
		
		int count = 0;		
		RtcChangeSet rtcChangeSet = null;
		RtcConfig rtcConfig = collabService.newRtcConfig();
		
		// count++ is tested before wrapChangeSet, so no lookup runs once the retries are used up.
		// With retries = 3 and no link found, lookups run at counts 1, 2 and 3, a sleep follows
		// only the first two, and the loop ends with rtcChangeSet still null.
		while (count++ < retries && (rtcChangeSet = wrapChangeSet(changeSet, workItem, rtcConfig, collabService)) == null) {
			if (count < retries) {
				log.info("Change Set link was not found in Work Item " + workItem.getId() + ", retrying in " + retryDelay + " ms");
				try {
	                // An interrupt keeps the thread's interrupt flag set and ends the retries.
	                Thread.sleep(retryDelay);
                }
                catch (InterruptedException e) {
                	Thread.currentThread().interrupt();
                	return;
                }
			}
		}
			
        // Reached only when every attempt found no matching link, and the review is then left
        // unchanged.
        if (rtcChangeSet == null) {
        	log.error("Failed to find link to changeset. You may need to increase the number of retries or the delay before each retry in the follow-up configuration source view.");
        	return;
        }

    	// Get Collaborator logins
    	UserInfo author = collabService.jsonLogin(connectionInfo);
    	// The review is looked up from the work item, and the client configuration for the upload
    	// comes from the wrapped change set itself.
    	ReviewInfo review = collabService.findReview(connectionInfo, workItem);
    	
    	// Add Change Lists
    	collabService.addChangelists(connectionInfo, review, author, 
    			rtcChangeSet.getClientConfiguration(), Collections.singleton(rtcChangeSet));
    }
    
    /**
     * Scans the work item's change set links and returns the first wrapped change set whose item
     * reference has the same item id as changeSet. A null result means no usable link was found
     * yet.
     */
    private RtcChangeSet wrapChangeSet(IChangeSet changeSet, IWorkItem workItem, RtcConfig config, ICollaboratorService collabService) throws TeamRepositoryException {
    	RtcChangeSet rtcChangeSet = null;
		
		// Find change set references
		ILinkCollection links = collabService.findWorkItemChangeSetLinks(workItem);
		for (ILink l : links) {
			IReference ref = l.getSourceRef();
			
			if (!ref.isItemReference()) {
				continue;		
			}
			
			IItemHandle handle = (IItemHandle) ref.resolve();
			
			if (!changeSet.sameItemId(handle)) {
				continue;
			}
			
		    rtcChangeSet = collabService.wrapReferencedChangeSet(config, ref);
		    
		    // If the wrap returns null, the scan goes on to later links.
		    if (rtcChangeSet != null) {
		    	return rtcChangeSet;
		    }
		}
		
		return null;
    }
}

/*
 * Adds the extra logins recorded on a work item as participants of the Collaborator review linked
 * to that work item, once the outermost repository transaction has succeeded. transactionSucceeded
 * expects data[0] to hold the IWorkItem and data[1] the ConnectionInfo. It logs in, looks up the
 * review, extracts the extra logins and adds them.
 */
package com.welvitro.collaborator.rtc.process;

import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.jsonrpc.user.UserInfo;

import org.eclipse.emf.ecore.EObject;

public class AddApprovalsToLinkedReviewTask extends AbstractPostOutermostTransactionTask {
	public static final String TASK_ID = "com.welvitro.collaborator.rtc.process.addApprovalsToLinkedReviewTask";
		
	@Override
	public String getTaskId() {
		return TASK_ID;
	}

	@Override
	public void transactionFailed(EObject[] data) {
		// nothing to do
	}

	@Override
	public void transactionSucceeded(EObject[] data, boolean readOnly) {
		IWorkItem workItem = (IWorkItem) data[0];
		ConnectionInfo conn = (ConnectionInfo) data[1];
		try {
			ICollaboratorService collabService = getService(ICollaboratorService.class).getActualService();
			
			// Fetch logins
			UserInfo author = collabService.jsonLogin(conn);
			ReviewInfo review = collabService.findReview(conn, workItem);
			
			RtcWorkItem rtcWorkItem = collabService.extractScmWorkItem(workItem);
			
			// Add approvals
			collabService.addParticipants(conn, review, author, rtcWorkItem.extraLogins);
		}
		catch (Exception e) {
			// Errors from login, review lookup or adding participants are only logged and never
			// rethrown, so the transaction that has already succeeded stays as it is.
			getLog().error("Exception while adding approvals to review", e);
		}
	}
}

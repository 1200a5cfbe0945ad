/*
 * Runs after the outermost repository transaction that posted it and, on success, pushes a work
 * item's linked change sets into a Collaborator review. The posted data must hold the work item at
 * index 0 and the participant Configuration at index 1. All Collaborator and repository work goes
 * through the ICollaboratorService implementation. It logs in with the configured connection, then
 * finds or creates the review and records the work item id on it if none is stored yet. It then
 * adds the change sets when there are any, and adds the extra participants taken from the work
 * item.
 */
package com.welvitro.collaborator.rtc.process;

import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IPostOutermostTransactionTask;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.request.CustomField;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.jsonrpc.user.UserInfo;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.eclipse.emf.ecore.EObject;

/**
 * Task posted when a Work Item matches the Participant's configuration. This
 * task is responsible for uploading RTC changesets to Collaborator and
 * creating a Collaborator review if none is found.
 */
public class CreateOrUpdateReviewTask extends AbstractPostOutermostTransactionTask
        implements IPostOutermostTransactionTask {

    public static final String TASK_ID = "com.welvitro.collaborator.rtc.process.createOrUpdateReviewTask";

    public String getTaskId() {
        return TASK_ID;
    }

    /**
     * Nothing is uploaded when the surrounding transaction fails.
     */
    public void transactionFailed(EObject[] data) {
        getLog().debug("transaction failed, doing nothing");
    }

    public void transactionSucceeded(EObject[] data, boolean wasReadOnly) {
        Log log = getLog();
        log.debug("transaction succeeded, uploading changes");

        IWorkItem workItem = (IWorkItem) data[0];
        Configuration configuration = (Configuration) data[1];
        try {
            uploadFilesInChangeSets(workItem, configuration);
        } catch (Exception t) {
            log.error("unexpected throwable", t);
            SmartBearUtils.rethrowIfUnchecked(t);
            throw new RuntimeException(t.getMessage(), t);
        }

        log.debug("done uploading changes");
    }

    private void uploadFilesInChangeSets(IWorkItem workItem, Configuration configuration) throws TeamRepositoryException, IOException, CollabClientException {
        Log log = getLog();
        ICollaboratorService collab = getService(ICollaboratorService.class).getActualService();
        ILinkCollection changeSetLinks = collab.findWorkItemChangeSetLinks(workItem);
        RtcConfig rtcConfig = collab.newRtcConfig();

        // The change sets are wrapped with the same RtcConfig that later goes to addChangelists.
        List<RtcChangeSet> changeSets = collab.wrapLinkedChangeSets(rtcConfig, changeSetLinks);
        log.debug("changesets acquired");

        if (changeSets.isEmpty()) {
            log.debug("No changesets were attached to the Work Item, no review has been created");
        }

        // The upload continues with an empty list: the review is still found or created and
        // participants are still added, and only addChangelists is skipped.
        doUploadChangeSets(rtcConfig, changeSets, collab, workItem, configuration);
    }

    private void doUploadChangeSets(RtcConfig rtcConfig, List<RtcChangeSet> changeSets, ICollaboratorService collab,
                                    IWorkItem workItem, Configuration configuration) throws TeamRepositoryException, IOException, CollabClientException {
        ConnectionInfo connection = configuration.getConnectionInfo();
        UserInfo login = collab.jsonLogin(connection);

        ReviewInfo review = collab.findOrCreateReview(login, workItem, configuration);
        //reload the work item to get the last changes
        workItem = collab.fetch(IWorkItem.class, workItem);

        // isBlank treats null, empty and whitespace-only ids alike, so setWorkItemId runs for any
        // review with no usable ExternalTaskId, and an existing id is left unchanged.
        String externalTaskId = getExternalTaskId(review);
        if (StringUtils.isBlank(externalTaskId)) {
            collab.setWorkItemId(connection, review, String.valueOf(workItem.getId()), login);
        } else {
            getLog().debug("Review with ID " + review.getReviewId() +
                    " already has an external task ID: " +
                    externalTaskId);
        }

        // Extracted from the reloaded work item, so the extra logins reflect its latest saved
        // state.
        RtcWorkItem rtcWorkItem = collab.extractScmWorkItem(workItem);

        if (!changeSets.isEmpty()) {
            collab.addChangelists(connection, review, login, rtcConfig, changeSets);
        }

        collab.addParticipants(connection, review, login, rtcWorkItem.extraLogins);
    }

    private String getExternalTaskId(ReviewInfo review) {
        String externalTaskId = null;
        List<CustomField> internalCustomFields = review.getInternalCustomFields();
        if (internalCustomFields != null) {
            for (CustomField customField : internalCustomFields) {
                if (INTERNAL_CUSTOM_FIELD_TASKID.equals(customField.getName())) {
                    // There is no break: if several fields carry the ExternalTaskId name, the
                    // first value of the last one wins. Null is returned when no field matches or
                    // the list is null.
                    externalTaskId = SmartBearUtils.getFirstObject(customField.getValue());
                }
            }
        }
        return externalTaskId;
    }

    public static final String INTERNAL_CUSTOM_FIELD_TASKID = "ExternalTaskId";

}

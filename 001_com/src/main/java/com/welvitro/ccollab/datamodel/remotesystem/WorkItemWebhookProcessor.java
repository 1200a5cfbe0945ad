/*
 * Handles webhook JSON from a remote system. Subclasses parse the body into payload objects, and
 * the shared WorkItemService links work items to pull-request reviews, syncs updated items with
 * their reviews, or drops the relations of deleted items. Parse failures in the pull-request path
 * are logged and swallowed, while the update and delete paths pass IOException to the caller.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequestPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemWorkItemPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.PrWorkItem;
import com.welvitro.ccollab.datamodel.remotesystem.service.WorkItemService;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class WorkItemWebhookProcessor extends RemoteSystemProcessor {

    protected WorkItemService service;
    public static final Log log = LogFactory.getLog(WorkItemWebhookProcessor.class);

    protected abstract RemoteSystemWorkItemPayload createWorkItemPayload(String json) throws IOException;

    /**
     * On IOException the caller is not told; only the message is logged, without a stack trace.
     */
    public void createWorkItemsForPullRequest(String json) {
        try {
            RemoteSystemPullRequestPayload payload = getPullRequestPayload(json);
            service.addWorkItemsToPullRequestReview(payload.getRepository().getRepoUri(), payload.getPullRequest());
        } catch (IOException e) {
            log.error("Error linking work items" + e.getMessage());
        }
    }

    protected abstract RemoteSystemPullRequestPayload getPullRequestPayload(String json) throws IOException;

    /**
     * The five-second sleep blocks the calling thread, and an interrupt ends the method with
     * InterruptedException before the JSON is parsed.
     */
    public void processWorkItemUpdate(String json) throws IOException, InterruptedException {
        // wait five seconds before synchronizing
        Thread.sleep(5 * 1000);

        RemoteSystemWorkItemPayload payload = createWorkItemPayload(json);
        PrWorkItem workItem = payload.getWorkItem();

        service.synchronizeWorkItemWithReviews(workItem);
    }
    /**
     * Unlike updates, deletes are handled at once, with no delay.
     */
    public void processWorkItemDelete(String json) throws IOException {
        RemoteSystemWorkItemPayload payload = createWorkItemPayload(json);
        PrWorkItem workItem = payload.getWorkItem();
        service.removeWorkItemRelations(workItem);
    }
}

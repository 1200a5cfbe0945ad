/*
 * Links reviews to work items in a remote tracking system and keeps local relation records in
 * step, leaving remote calls to subclasses. createWorkItem validates an id, loads the item, asks
 * the subclass to link it back to the review, then stores the relation through dbWrapper and runs
 * the updateConfig hook. Removal drops the remote link before deleting the local record, and a
 * refresh reloads the item and copies its title and status into the relation. dbWrapper and
 * rsConfig are read without null checks, so they need to be set before these methods run.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.unversioned.IExternalIssueData;
import com.welvitro.ccollab.datamodel.remotesystem.dao.DatabaseWrapper;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.WorkItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class WorkItemProcessor extends RemoteSystemProcessor {

    protected static final Log log = LogFactory.getLog(WorkItemProcessor.class);
    protected DatabaseWrapper dbWrapper;
    protected WorkItemRemoteSystemConfig rsConfig ;
    protected RemoteSystemToken remoteSystemToken;


    protected abstract void performAction() throws IOException;

    protected abstract List<String> appendStatusErrors(int responseCode, String message, List<String>errors);

    protected abstract WorkItem addWorkItemLink(WorkItem workitem, Review review) throws RemoteSystemIntegrationException;

    protected abstract void removeRemoteSystemLink(RemoteSystemReviewRelation remoteSystemItem) throws IOException;

    protected abstract void updateWorkItemLink(RemoteSystemReviewRelation remoteSystemItem) throws IOException;

    public abstract String createExternalDefect(Engine engine, IExternalIssueData external) throws Exception;

    protected abstract WorkItem loadWorkItem(String id);

    protected abstract void validateWorkItem(String id) throws Exception;

    /**
     * An exception from validateWorkItem stops the method before anything is loaded. A missing
     * item is only logged, so callers get no error for it.
     */
    public void createWorkItem(Review review, String id) throws Exception {
        validateWorkItem(id);
        WorkItem workItem = loadWorkItem(id);

        if (workItem == null){
            log.error("WorkItem "+id + " not found, check connection or configuration");
            return;
        }
         workItem = addWorkItemLink(workItem, review);

        // A null from addWorkItemLink means no link was made, so no local relation is stored.
        if (workItem == null) {
            return;
        }
        dbWrapper.createReviewRelation(workItem, review.getId(), rsConfig.getRemoteSystemId());
        updateConfig(workItem);
    }

    /**
     * Empty hook run after a relation is stored; subclasses may override it.
     */
    protected void updateConfig(WorkItem workItem) throws JsonProcessingException {
    }

    /**
     * The remote link is removed first; if that throws IOException, the local relation record
     * stays.
     */
    public void removeWorkItem(RemoteSystemReviewRelation remoteSystemItem) throws IOException {
        removeRemoteSystemLink(remoteSystemItem);
        removeWorkItemRelation(remoteSystemItem);
    }

    public void removeWorkItemRelation(RemoteSystemReviewRelation remoteSystemItem) {
        if (remoteSystemItem == null) {
            log.warn("removeWorkItem(): item is null");
            return;
        }
        remoteSystemItem.delete();
    }

    void updateWorkItem(RemoteSystemReviewRelation remoteSystemItem) throws IOException {
        if (remoteSystemItem == null) {
            log.warn("updateWorkItem(): item is null");
            return;
        }
        updateWorkItemLink(remoteSystemItem);
    }

    /**
     * Returns null when the item is null or the work item cannot be loaded. Otherwise it saves the
     * fresh title, status and check time before returning the status.
     */
    public String refreshAndGetRemoteSystemItemStatus(RemoteSystemReviewRelation item) {
        if (item == null) {
            log.warn("refreshAndGetRemoteSystemItemStatus(): remoteSystemReviewRelation is null");
            return null;
        }
        WorkItem workItem = loadWorkItem(item.getRef());
        if (workItem == null){
            log.error("Can't load related work item: "+ item);
            return null;
        }
        updateRemoteSystemReviewRelation(item, workItem);

        return workItem.getStatus();
    }

    /**
     * An empty list means the check passed. A failed minimum validation returns its message at
     * once, without any remote call.
     */
    public List<String> testConnection(){
        List<String>errors = new ArrayList<String>();

        // rsConfig is declared as the interface, so this cast needs the implementation to also be
        // a RemoteSystemConfig.
        String validation = ((RemoteSystemConfig)rsConfig).validateMinimum();
        if (StringUtils.isNotEmpty(validation)) {
            errors.add(validation);
            return errors;
        }
        try {
            performAction();
        } catch (RemoteSystemIntegrationException e) {
            // Integration failures keep their response code, which the subclass turns into
            // messages. Any other IOException becomes one generic network message.
            errors = appendStatusErrors(e.getResponseCode(), e.getMessage(), errors);
        }catch (IOException e){
            errors.add("Network is unreachable");
            log.error(e,e);
        }

        return errors;
    }

    public void updateRemoteSystemReviewRelation(RemoteSystemReviewRelation item, WorkItem workItem){
        item.setTitle(workItem.getTitle());
        item.setStatus(workItem.getStatus());
        // The check time is always now, whether or not the title or status changed.
        item.setLastStatusCheck(new Date());
        item.save(true);
    }

}

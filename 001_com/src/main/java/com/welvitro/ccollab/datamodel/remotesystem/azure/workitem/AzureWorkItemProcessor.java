/*
 * Connects one Azure remote system to the review workflow through AzureAPI, adding, updating and
 * removing work-item links that point at a review's web link. Each link operation first reads the
 * work item and finds the relation whose URL equals review.getWebLink(), so relation ids are
 * looked up by URL rather than stored. The link comment comes from composeReviewOverview in both
 * the add path and the update path. updateConfig writes the project name seen on a fetched work
 * item back into the stored config JSON. State shared across these calls is the API client plus
 * the inherited dbWrapper, rsConfig and remoteSystemToken.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.workitem;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.unversioned.IExternalIssueData;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.WorkItemProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.WorkItemRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.azure.api.AzureAPI;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem.AzureWorkItem;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem.AzureWorkItemLinkUpdate;
import com.welvitro.ccollab.datamodel.remotesystem.azure.git.exception.AzureGitApiException;
import com.welvitro.ccollab.datamodel.remotesystem.dao.AzureDatabaseWrapper;
import com.welvitro.ccollab.datamodel.remotesystem.dao.DatabaseWrapper;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.WorkItem;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.io.IOException;
import java.util.List;

public class AzureWorkItemProcessor extends WorkItemProcessor {

    /**
     * Null when the config is not an AzureConfig (see buildApi).
     */
    private AzureAPI azureAPI;

    public AzureWorkItemProcessor(RemoteSystemConfig rsConfig, DatabaseWrapper dao) {
        // The client is built from the incoming config before the inherited fields are set; the
        // cast below throws ClassCastException for configs that are not
        // WorkItemRemoteSystemConfig.
        azureAPI = buildApi(rsConfig);
        this.dbWrapper = dao;
        this.rsConfig = (WorkItemRemoteSystemConfig) rsConfig;
        this.remoteSystemToken = RemoteSystemToken.AZURE_GIT;
    }
    public AzureWorkItemProcessor(RemoteSystemConfig rsConfig, Engine engine) {
        // Wraps the engine in an AzureDatabaseWrapper so that both constructors share one setup
        // path.
        this(rsConfig, new AzureDatabaseWrapper(engine));
    }

    private AzureAPI buildApi(RemoteSystemConfig rsConfig) {
        if (rsConfig instanceof AzureConfig) {
            AzureConfig config =  (AzureConfig) rsConfig;
            // Uses getRepoUri, the slash-stripped URI, so the API base never ends in "/".
            return  AzureAPI.build(config.getRepoUri(), config.getUser(), config.getPassword());
        }
        return null;
    }

    @Override
    protected void performAction() throws IOException {
        // A project listing request; any IOException from it reaches the caller unchanged.
        azureAPI.listProjects();
    }

    @Override
    protected List<String> appendStatusErrors(int responseCode, String errorMessage, List<String> errors) {
        // Adds exactly one message per call to the given list and returns that same list; 203 is
        // counted as an authorization failure along with 401.
        switch (responseCode) {
            case 203:
            case 401:
                errors.add("Failed to authorize user");
                break;
            case 404:
                // A 404 is split by response text: the project message maps to a missing project,
                // and anything else maps to a missing repository.
                if (errorMessage.contains("The following project does not exist")) {
                    errors.add("Specified project was not found");
                } else {
                    errors.add("Specified repository was not found");
                }
                break;
            default:
                errors.add("Something went wrong");
                break;
        }
        return errors;
    }

    @Override
    protected WorkItem addWorkItemLink(WorkItem workItem, Review review)
            throws RemoteSystemIntegrationException {

        try {
            if (!(workItem instanceof AzureWorkItem)) {
                // Items from other systems are ignored without any API call.
                return null;
            }
            AzureWorkItem azureWorkItem = (AzureWorkItem) workItem;
            String linkToReview = review.getWebLink();
            int linkId = createLink(azureWorkItem, linkToReview, composeReviewOverview(review));
            // -1 from createLink means the review was already linked, so nothing new is returned.
            if (linkId == -1) {
                return null;
            }
            ((AzureWorkItem) workItem).setLinkId(linkId);
            return workItem;
        } catch (AzureGitApiException e) {
            if (e.getMessage().contains("Relation already matchRepoAndPullRequest.")) {
                return null;
            }
            return null;
        } catch (IOException e) {
            // I/O failures become a RemoteSystemIntegrationException that carries the work item
            // id.
            throw new RemoteSystemIntegrationException("Can't create remote system link for work item #" + workItem.getId());
        }
    }

    /**
     * Returns -1 when a relation to linkToReview already exists, which makes repeated linking a
     * no-op. Otherwise it sends a create update and reads the new relation id back from the
     * returned item by the same URL.
     */
    private int createLink(AzureWorkItem workItem, String linkToReview, String reviewOverview) throws IOException {
        int linkId = workItem.getRelationId(linkToReview);
        if (linkId == -1) {
            AzureWorkItem response = azureAPI.updateWorkItem(AzureWorkItemLinkUpdate.getCreate(linkToReview, reviewOverview),
                                                             workItem.getId());
            return response.getLinkId(linkToReview);
        }
        return -1;
    }

    private String composeReviewOverview(Review review) {
        // For review 12 titled "Fix login", this gives "Review #12: Fix login (" followed by the
        // phase enum name and ")".
        return "Review #" + review.getId() + ": " + review.getTitle() + " (" + review.getPhase().name() + ")";
    }

    @Override
    protected void removeRemoteSystemLink(RemoteSystemReviewRelation remoteSystemItem) throws IOException {
        AzureWorkItem workItem = azureAPI.getWorkItem(remoteSystemItem.getRef());
        int linkId = workItem.getRelationId(remoteSystemItem.getReview().getWebLink());
        // A delete is sent only when a matching relation exists, so removing an already removed
        // link sends nothing.
        if  (linkId != -1) {
            azureAPI.updateWorkItem(AzureWorkItemLinkUpdate.getDelete(linkId), workItem.getId());
        }
    }

    @Override
    protected void updateWorkItemLink(RemoteSystemReviewRelation remoteSystemItem) {
        String comment = composeReviewOverview(remoteSystemItem.getReview());
        AzureWorkItem workItem;
        try {
            workItem = azureAPI.getWorkItem(remoteSystemItem.getRef());
            int linkId = workItem.getRelationId(remoteSystemItem.getReview().getWebLink());
            // The update is addressed by the stored ref, while the relation id comes from the
            // freshly fetched item.
            azureAPI.updateWorkItem(AzureWorkItemLinkUpdate.getUpdateComment(linkId, comment), remoteSystemItem.getRef());
        } catch (IOException e) {
            // Failures are only logged, so callers cannot see that the comment was left unchanged.
            log.error("Can't update link to " + remoteSystemItem.getReview() + " from remote work item #" + remoteSystemItem.getRemoteId());
        }
    }

    @Override
    public String createExternalDefect(Engine engine, IExternalIssueData externalIssueData) {
        //Creating external defects is not supported here
        return "";
    }

    @Override
    protected WorkItem loadWorkItem(String ref) {
        try {
            return azureAPI.getWorkItem(ref);
        } catch (IOException e) {
            // A failed fetch gives null instead of an exception.
            return null;
        }
    }

    @Override
    protected void validateWorkItem(String ref) {
        //No workItem validation for azureGit;
    }

    @Override
    protected void updateConfig(WorkItem workItem) throws JsonProcessingException {
        if (rsConfig instanceof AzureWorkItemConfig) {
            AzureWorkItemConfig workItemConfig = (AzureWorkItemConfig)rsConfig;
            AzureWorkItem azureWorkItem = (AzureWorkItem)workItem;
            // The comparison ignores case, so a difference only in letter case neither changes nor
            // saves the config.
            if (!azureWorkItem.getProject().equalsIgnoreCase(workItemConfig.getProject())) {
                workItemConfig.setProject(azureWorkItem.getProject());
                RemoteSystem remoteSystem = dbWrapper.remoteSystemById(rsConfig.getRemoteSystemId());
                // Persists the whole config, serialized by the shared object mapper, into the
                // remote system record found by id.
                remoteSystem.setConfig(JsonUtils.createObjectMapper().writeValueAsString(rsConfig));
                remoteSystem.save();
            }
        }

    }
}

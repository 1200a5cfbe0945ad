/*
 * Answers remote-system, review and work-item relation queries through one shared Engine, which
 * setEngine can replace for later calls. Several public methods pass straight to an engine finder.
 * getLocalWorkItemsWithPullRequestIds chains the two private helpers: first it filters work-item
 * relations by token name and project UUID, then it looks up each one's pull request relation.
 * repoUuidAndRemoteSystemForProjects filters remote systems by the project UUID in their
 * WorkItemPrConfig, then keys them by repo UUID. Subclasses can override remoteSystemByRepoUri to
 * change how a repository URI resolves.
 */
package com.welvitro.ccollab.datamodel.remotesystem.dao;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemData;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.WorkItem;
import com.welvitro.ccollab.datamodel.remotesystem.services.workitems.WorkItemPrConfig;
import com.welvitro.ccollab.datamodel.remotesystem.utils.RemoteSystemUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DatabaseWrapper {
    protected Engine engine;

    public DatabaseWrapper(Engine engine) {
        this.engine = engine;
    }

    /**
     * Hands the work to RemoteSystemUtil and passes along this wrapper's current engine.
     */
    public Review findReviewForPullRequest(int pullRequestId, String branch, RemoteSystem remoteSystem){
        return  RemoteSystemUtil.findReviewForPullRequest(engine, pullRequestId, branch, remoteSystem);
    }

    /**
     * Queries PR-type PR_WORKITEM relations on the same review and remote system as the work item.
     * It returns the remote id of the first match, or null when none exist, so only the first
     * relation counts when there are several.
     */
    private Integer pullRequestIdForWorkItem(RemoteSystemReviewRelation workItem) {
        Integer reviewId = workItem.getReviewId();
        List<RemoteSystemReviewRelation> pullRequestRelations = engine.remoteSystemReviewRelationFind(0, reviewId, null, workItem.getRemoteSystem().getId(), null, RemoteSystemType.PR_WORKITEM.name(), RemoteSystemReviewRelation.Type.PR.name());
        if (pullRequestRelations != null && !pullRequestRelations.isEmpty()) {
            return pullRequestRelations.get(0).getRemoteId();
        }
        return null;
    }

    /**
     * Keeps the WORKITEM relations for workItemId whose remote system has the given token name and
     * a WorkItemPrConfig with a project UUID in projectUuid. The finder's result is streamed
     * directly, so that call must return a list, even if it is empty.
     */
    private List<RemoteSystemReviewRelation> getLocalWorkItems(String workItemId, String remoteSystemTokenName, Set<String> projectUuid) {
        List<RemoteSystemReviewRelation> relations = engine.remoteSystemReviewRelationFind(0, null, null, null, workItemId, RemoteSystemType.PR_WORKITEM.name(), RemoteSystemReviewRelation.Type.WORKITEM.name());

        return relations.stream()
                .filter(relation -> {
                    RemoteSystem rs = relation.getRemoteSystem();
                    // Systems with another token or any other config type are dropped rather than
                    // cast.
                    if (rs.getToken().equals(remoteSystemTokenName) && rs.getJsonConfig() instanceof WorkItemPrConfig) {
                        final WorkItemPrConfig config = (WorkItemPrConfig) rs.getJsonConfig();
                        return projectUuid.contains(config.getProjectUuid());
                    } else {
                        return false;
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Builds a WORKITEM relation from the work item's link id, id, title and status, and saves it
     * before returning, so callers get an already persisted relation.
     */
    public RemoteSystemReviewRelation createReviewRelation(WorkItem workItem, Integer reviewId, Integer remoteSystemId) {
        RemoteSystemReviewRelation remoteSystemReviewRelation = engine.remoteSystemReviewRelationCreate(reviewId,
                workItem.getLinkId(), remoteSystemId, workItem.getId(), workItem.getTitle(), workItem.getStatus(), RemoteSystemReviewRelation.Type.WORKITEM);
        remoteSystemReviewRelation.save();
        return remoteSystemReviewRelation;
    }

    /**
     * Loads through the engine by the data class and casts the result to RemoteSystem.
     */
    public RemoteSystem remoteSystemById(Integer remoteSystemId) {
        return (RemoteSystem) engine.loadById(RemoteSystemData.class, remoteSystemId);
    }

    private List<RemoteSystem> findRemoteSystemsOfType(RemoteSystemToken token) {
        return engine.remoteSystemsFind(0, token.name());
    }

    /**
     * Returns every WORKITEM relation with this remote id under the given remote system type name.
     */
    public List<RemoteSystemReviewRelation> findWorkItemRelations(String id, String remoteSystemType) {
        return engine.remoteSystemReviewRelationFind(0,null,null, null, id, remoteSystemType, RemoteSystemReviewRelation.Type.WORKITEM.name());
    }

    public Engine getEngine() {
        return engine;
    }

    public void setEngine(Engine engine) {
        this.engine = engine;
    }

    /**
     * Each matching local work item becomes a key whose value is its pull request id. For example,
     * two work items where only the first has a PR relation with remote id 42 produce {first=42,
     * second=null}.
     */
    public Map<RemoteSystemReviewRelation,Integer> getLocalWorkItemsWithPullRequestIds(String id, String name, Set<String> relatedProjectIds) {
        List<RemoteSystemReviewRelation> localWorkItems = getLocalWorkItems(id, name, relatedProjectIds);
        // work items without a pull request map to null, which Collectors.toMap rejects
        return localWorkItems.stream().collect(HashMap::new,
                (map, workItem) -> map.put(workItem, pullRequestIdForWorkItem(workItem)), HashMap::putAll);
    }

    public Map<String, RemoteSystem> repoUuidAndRemoteSystemForProjects(RemoteSystemToken token, Set<String> projectUuids) {
        List<RemoteSystem> remoteSystems = findRemoteSystemsOfType(token);

        remoteSystems = remoteSystems.stream()
                .filter(remoteSystem -> remoteSystem.getJsonConfig() instanceof WorkItemPrConfig)
                .filter(remoteSystem -> projectUuids.contains(((WorkItemPrConfig) remoteSystem.getJsonConfig()).getProjectUuid()))
                .collect(Collectors.toList());

        // Collectors.toMap throws IllegalStateException if two kept remote systems share a repo
        // UUID.
        return remoteSystems.stream().collect(Collectors.toMap(rs -> ((WorkItemPrConfig) rs.getJsonConfig()).getRepoUuid(), Function.identity()));
    }

    /**
     * Default resolution asks the engine for the remote system of the repository URI.
     */
    public RemoteSystem remoteSystemByRepoUri(String repoUri) {
        return this.engine.remoteSystemByRepo(repoUri);
    }
}

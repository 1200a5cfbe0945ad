/*
 * Indexes pull request ids by repository UUID so that review relations and work-item relations can
 * be checked for a shared repository and pull request. Either constructor fills one map, from
 * stored review relations or from Azure work-item relations, and the match methods only read it.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.workitem;

import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.WorkItemRelation;
import com.welvitro.ccollab.datamodel.remotesystem.services.workitems.WorkItemPrConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MatcherRepoToPullRequests {

    /**
     * Each repository UUID maps to the set of pull request ids seen for it; a UUID can map to an
     * empty set.
     */
    private Map<String, Set<Integer>> repoToPullRequests = new HashMap<>();

    public MatcherRepoToPullRequests(Map<RemoteSystemReviewRelation, Integer> workItemToPullRequestId) {
        for (Map.Entry<RemoteSystemReviewRelation, Integer> entry : workItemToPullRequestId.entrySet()) {
            // Assumes every relation's remote system config is a WorkItemPrConfig; any other
            // config throws ClassCastException here.
            String repoUuid = ((WorkItemPrConfig) entry.getKey().getRemoteSystem().getJsonConfig()).getRepoUuid();
            // A null pull request id still registers the repository key, but with no id added.
            Set<Integer> prIdToRelations = addValueToSet(repoToPullRequests.get(repoUuid), entry.getValue());
            repoToPullRequests.put(repoUuid, prIdToRelations);
        }
    }

    public MatcherRepoToPullRequests(List<WorkItemRelation> workItemRelations) {
        for (WorkItemRelation workItemRelation: workItemRelations) {
            String repoUuid = workItemRelation.getRepositoryId();
            Set<Integer> prIds = addValueToSet(repoToPullRequests.get(repoUuid), workItemRelation.getPullRequestId());
            repoToPullRequests.put(repoUuid, prIds);
        }
    }

    public boolean matchRepoAndPullRequest(String repoUuid, Integer pullRequestId) {
        // Checks the key first, so an unknown repository gives false instead of a
        // NullPointerException.
        return repoToPullRequests.containsKey(repoUuid) && repoToPullRequests.get(repoUuid).contains(pullRequestId);
    }

    public boolean matchRelation(RemoteSystemReviewRelation relation, Integer pullRequestId) {
        // The instanceof guard makes relations with other config types return false, unlike the
        // constructor, which casts without checking.
        return relation.getRemoteSystem().getJsonConfig() instanceof WorkItemPrConfig
                && matchRepoAndPullRequest(((WorkItemPrConfig) relation.getRemoteSystem().getJsonConfig()).getRepoUuid(),
                pullRequestId);
    }

    public boolean matchRelation(WorkItemRelation relation) {
        return matchRepoAndPullRequest(relation.getRepositoryId(), relation.getPullRequestId());
    }

    /**
     * Creates the set lazily and skips null values; it returns the same set instance when one is
     * passed in.
     */
    private static <T> Set<T> addValueToSet(Set<T> set, T value) {
        if (set == null) {
            set = new HashSet<>();
        }
        if (value != null) {
            set.add(value);
        }
        return set;
    }

}

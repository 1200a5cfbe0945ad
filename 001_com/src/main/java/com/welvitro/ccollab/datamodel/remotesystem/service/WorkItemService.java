/*
 * Keeps the links between one remote work item and local reviews in step with the pull requests
 * that the remote system reports for that work item. synchronizeWorkItemWithReviews loads the
 * local relations with their pull request numbers and asks the subclass for the remote pull
 * request relations in configured repositories. It splits them into relations to create, update
 * and delete, then applies the deletes first, then the creates, then the updates. Every change
 * goes through a WorkItemProcessor that the subclass builds from a remote system's JSON config.
 * addWorkItemsToPullRequestReview works the other way, linking a pull request's review to the work
 * item ids reported for it. The dbWrapper and token fields are never assigned in this class and
 * must be set before any public method runs.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.datamodel.remotesystem.WorkItemProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.azure.workitem.MatcherRepoToPullRequests;
import com.welvitro.ccollab.datamodel.remotesystem.dao.DatabaseWrapper;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.PrWorkItem;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.WorkItemRelation;
import com.welvitro.ccollab.datamodel.remotesystem.services.workitems.WorkItemPrConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class WorkItemService {

	/**
	 * Every lookup of reviews, relations and remote systems goes through this wrapper, and it is
	 * also handed to each processor that is created.
	 */
	protected DatabaseWrapper dbWrapper;
	/**
	 * Its name() selects the local relations, and the token itself selects the repositories, in
	 * synchronizeWorkItemWithReviews.
	 */
	protected RemoteSystemToken token;
	protected static final Log log = LogFactory.getLog(WorkItemService.class);

	/**
	 * Called once per relation or per work item id rather than once per run, so each change uses a
	 * processor built from that relation's own remote system config.
	 */
	public abstract WorkItemProcessor createWorkItemProcessor(RemoteSystemConfig config, DatabaseWrapper dbWrapper);
	public abstract WorkItemPrConfig setRepoAndProject(WorkItemPrConfig config) throws IOException;

	/**
	 * A relation is updated only if a review still exists for its stored pull request number,
	 * looked up without a branch; relations whose review is gone are left as they are.
	 */
	private void updateWorkItems(Map<RemoteSystemReviewRelation, Integer> workItemToPullRequest, PrWorkItem workItem) {
		for (Map.Entry<RemoteSystemReviewRelation, Integer> entry : workItemToPullRequest.entrySet()) {
			Review review = dbWrapper.findReviewForPullRequest(entry.getValue(), null, entry.getKey().getRemoteSystem());
			if (review != null) {
				createWorkItemProcessor(entry.getKey().getRemoteSystem().getJsonConfig(), dbWrapper)
						.updateRemoteSystemReviewRelation(entry.getKey(), workItem);
			}
		}
	}

	/**
	 * An IOException from one removal is logged and the loop moves on to the next relation; any
	 * other exception propagates and stops the remaining deletes.
	 */
	private void deleteWorkItems(List<RemoteSystemReviewRelation> relationsForDelete) {
		for (RemoteSystemReviewRelation reviewRelation : relationsForDelete) {
			try {
				createWorkItemProcessor(reviewRelation.getRemoteSystem().getJsonConfig(), dbWrapper)
					.removeWorkItem(reviewRelation);
			} catch (IOException e) {
				log.error("Work item #"+ reviewRelation.getRemoteId() + " can't be unlinked from review");
			}
		}
	}

	/**
	 * The remote system is chosen by the relation's repository id, and getRelationsToCreate has
	 * already kept only ids that are keys of this map. A pull request without a review is skipped,
	 * and any exception is logged per relation so one failure does not stop the rest.
	 */
	private void createWorkItems(List<WorkItemRelation> relations, String workItemId, Map<String, RemoteSystem> repoUuidToRemoteSystem) {
		for (WorkItemRelation remotePullRequestRelation : relations) {
			try {
				Integer pullRequestNumber = remotePullRequestRelation.getPullRequestId();
				RemoteSystem remoteSystem = repoUuidToRemoteSystem.get(remotePullRequestRelation.getRepositoryId());
				Review review = dbWrapper.findReviewForPullRequest(pullRequestNumber, null, remoteSystem);
				if (review == null) continue;
				createWorkItemProcessor(remoteSystem.getJsonConfig(), dbWrapper).createWorkItem(review, workItemId);
			} catch (Exception e) {
				log.error("Can't add work item to review for pull request #"+ remotePullRequestRelation.getPullRequestId() + ": "
						+ e.getMessage(), e);
			}
		}
	}

	/**
	 * The review is found by the pull request's human-readable number and its source branch; if
	 * there is none, the method returns without linking anything. An IOException while fetching
	 * the ids propagates, while a failure on a single id is logged and the loop continues.
	 */
	public void addWorkItemsToPullRequestReview(String repoUri, RemoteSystemPullRequest pullRequest) throws IOException {
		RemoteSystem remoteSystem = dbWrapper.remoteSystemByRepoUri(repoUri);
		int pullRequestId = pullRequest.getHumanReadableId();
		Review review = dbWrapper.findReviewForPullRequest(pullRequestId, pullRequest.getSourceBranch(), remoteSystem);
		if (review == null) return;
		List<String> workItemIds = workItemIdsForPullRequest(remoteSystem.getJsonConfig(), pullRequestId);
		for (String id : workItemIds) {
			try {
				createWorkItemProcessor(remoteSystem.getJsonConfig(), dbWrapper).createWorkItem(review, id);
			} catch (Exception e) {
				log.error("Can't link work item with id #" + id + " to " + review, e);
			}
		}
	}

	/**
	 * Implementations return the ids of the work items that the remote system links to the given
	 * pull request number.
	 */
	protected abstract List<String> workItemIdsForPullRequest(RemoteSystemConfig config, int pullRequestId) throws IOException;

	/**
	 * Exceptions from a processor are not caught here, so one failing removal ends the loop.
	 */
	public void removeWorkItemRelations(PrWorkItem workItem) {
		List<RemoteSystemReviewRelation> workItemRelationList = getLocalWorkItemsForDelete(workItem);
		for (RemoteSystemReviewRelation workItemRelation : workItemRelationList) {
			createWorkItemProcessor(workItemRelation.getRemoteSystem().getJsonConfig(), dbWrapper)
					.removeWorkItemRelation(workItemRelation);
		}
	}

	private List<RemoteSystemReviewRelation> getLocalWorkItemsForDelete(PrWorkItem workItem) {
		List<RemoteSystemReviewRelation> relations = dbWrapper.findWorkItemRelations(workItem.getId(), RemoteSystemType.PR_WORKITEM.name());
		// Among the PR_WORKITEM relations for this id, only those whose stored title equals the
		// work item's current title are returned; a relation with a different title stays in
		// place.
		return relations.stream().filter(relation -> relation.getTitle().equals(workItem.getTitle())).collect(Collectors.toList());
	}

	public void synchronizeWorkItemWithReviews(PrWorkItem workItem) {
		// Maps each local relation of this work item to its pull request number, limited to the
		// work item's related projects.
		Map<RemoteSystemReviewRelation, Integer> localWorkItemToPullRequestNumber = dbWrapper.getLocalWorkItemsWithPullRequestIds(workItem.getId(), token.name(), workItem.getRelatedProjectIds());
		Map<String, RemoteSystem> repoUuidToRemoteSystem = dbWrapper.repoUuidAndRemoteSystemForProjects(token, workItem.getRelatedProjectIds());

		// An empty map means no repository of the related projects is configured, so the method
		// stops before any change and local relations are neither deleted nor created.
		if (repoUuidToRemoteSystem.isEmpty()) {
			log.error("Remote system for work item #" + workItem.getId() + " can't be found");
			return;
		}

		List<WorkItemRelation> pullRequestsFromRemote = filterConfiguredPullRequests(workItem, repoUuidToRemoteSystem.keySet());
		List<WorkItemRelation> relationsToCreate = getRelationsToCreate(pullRequestsFromRemote, localWorkItemToPullRequestNumber, repoUuidToRemoteSystem.keySet());
		Map<RemoteSystemReviewRelation, Integer> relationsToUpdate = getRelationsToUpdate(localWorkItemToPullRequestNumber, pullRequestsFromRemote);
		// Example: local {A→5, B→7}, and remote reports only pull request 5 in A's repository; A
		// is matched and goes to the update set, B is not and is deleted.
		List<RemoteSystemReviewRelation> relationsToDelete = getRelationsToDelete(localWorkItemToPullRequestNumber.keySet(), relationsToUpdate.keySet());

		// A remote pull request that already matches a local relation is never in the create list,
		// so creates and updates do not touch the same link.
		deleteWorkItems(relationsToDelete);
		createWorkItems(relationsToCreate, workItem.getId(), repoUuidToRemoteSystem);
		updateWorkItems(relationsToUpdate, workItem);
	}

	// relations that are in db but not among the ones to update get deleted.
	private List<RemoteSystemReviewRelation> getRelationsToDelete(Set<RemoteSystemReviewRelation> workItemRelations, Set<RemoteSystemReviewRelation> updateWorkItemInPullRequests) {
		// The difference relies on the equals and hashCode of RemoteSystemReviewRelation; both
		// inputs are sets, so no duplicates arise.
		return new ArrayList<>(CollectionUtils.subtract(workItemRelations, updateWorkItemInPullRequests));
	}

	private Map<RemoteSystemReviewRelation, Integer> getRelationsToUpdate(Map<RemoteSystemReviewRelation, Integer> workItemLocal, List<WorkItemRelation> relationFromRemote) {
		// The matcher is built from the remote relations so that each local relation and its pull
		// request number can be tested against them.
		MatcherRepoToPullRequests remoteData = new MatcherRepoToPullRequests(relationFromRemote);
		Map<RemoteSystemReviewRelation, Integer> relationsToUpdate = new HashMap<>();
		for (Map.Entry<RemoteSystemReviewRelation, Integer> entry : workItemLocal.entrySet()) {
			if (remoteData.matchRelation(entry.getKey(), entry.getValue())) {
				// Looking the key up again yields the same number as entry.getValue(), so the kept
				// entry carries its local pull request number unchanged.
				relationsToUpdate.put(entry.getKey(), workItemLocal.get(entry.getKey()));
			}
		}
		return relationsToUpdate;
	}

	// pull requests related with repo and not in local db will be created.
	private List<WorkItemRelation> getRelationsToCreate(List<WorkItemRelation> prIdsInWorkItemRelationFromRemote,
	                                                    Map<RemoteSystemReviewRelation, Integer> workItemRelationToPullRequestNumber, Set<String> repoIds) {
		// The roles are reversed from getRelationsToUpdate: the matcher is built from the local
		// map, and a remote relation is kept only if its repository is configured and nothing
		// local matches it.
		MatcherRepoToPullRequests repoUuidToPullRequests = new MatcherRepoToPullRequests(workItemRelationToPullRequestNumber);
		return prIdsInWorkItemRelationFromRemote.stream()
				.filter(rel -> repoIds.contains(rel.getRepositoryId()))
				.filter(rel -> !repoUuidToPullRequests.matchRelation(rel))
				.collect(Collectors.toList());
	}

	/**
	 * Implementations return the work item's remote pull request relations, restricted to the
	 * given repository ids.
	 */
	protected abstract List<WorkItemRelation> filterConfiguredPullRequests(PrWorkItem workItem, Set<String> repoIds);
}

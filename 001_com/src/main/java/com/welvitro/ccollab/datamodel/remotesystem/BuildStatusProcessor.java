/*
 * Keeps a review's BUILD_STATUS relations in step with the build statuses that a remote system
 * reports. A webhook payload is parsed by the subclass and ignored if it is flagged as a
 * Collaborator status. Otherwise it is mapped to branches, and the branches are mapped to reviews
 * through PR relations. For each review, the pull request head hash is fetched and the statuses
 * for that commit are loaded. Loaded statuses and existing relations are both keyed by ref and
 * compared as sets to decide what to create, update or delete. IOExceptions during per-review
 * updates are logged and swallowed; parsing errors propagate to the caller.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.remotesystem.domain.BuildStatusPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.WorkItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public abstract class BuildStatusProcessor extends PullRequestRemoteSystemProcessor {

    public void updateBuildStatusFromPayload(String payload) throws IOException {

        BuildStatusPayload buildStatusPayload = getBuildStatusPayload(payload);
        // Statuses flagged as Collaborator's own are dropped here, so no review is touched by
        // them.
        if (buildStatusPayload.isCollaboratorStatus()){
            return;
        }

        List<String> branches = getBranches(buildStatusPayload);

        // A review with PR relations on several of these branches appears once per relation, so it
        // is updated that many times.
        List<Review> reviewsToAddStatus = getRelatedReviews(branches);

        for (Review review: reviewsToAddStatus) {
            updateStatusesForReview(review);
        }
    }

    public void updateStatusesForReview(Review review) {

        // Reviews without a pull request relation are skipped before any remote call is made.
        if (review.getPullRequestRelation() == null) {
            return;
        }

        try {
            RemoteSystemPullRequest pullRequest = getPullRequest(review);
            // If no pull request is found, the method stops without changing any relation.
            if (pullRequest == null) {
                return;
            }

            updateStatusesForReview(review, pullRequest.getHeadHash());
        } catch (IOException ex) {
            // The exception is logged and not rethrown, so one failing review does not stop the
            // loop in updateBuildStatusFromPayload.
            WorkItemProcessor.log.error("Can't update build statuses for review " + review, ex);
        }
    }

    public void updateStatusesForReview(Review review, String commitHead) {

        if (review.getPullRequestRelation() == null) {
            return;
        }

        try {
            List<RemoteSystemReviewRelation> remoteSystemItems = review.getRemoteSystemItems();
            // Only relations owned by this processor's remote system are kept, so statuses from
            // other systems are never treated as stale and deleted.
            remoteSystemItems = remoteSystemItems.stream().filter(rel -> rel.getRemoteSystem().equals(remoteSystem)).collect(Collectors.toList());

            Map<String, RemoteSystemReviewRelation> refToReviewRelation = toRefToBuildStatusReviewRelation(remoteSystemItems);

            Map<String, WorkItem> refToWorkItem = loadStatuses(commitHead, review);

            processStatuses(refToReviewRelation, refToWorkItem, review);
        } catch (IOException ex) {
            WorkItemProcessor.log.error("Can't update build statuses for review " + review, ex);
        }
    }

    private void processStatuses(Map<String, RemoteSystemReviewRelation> refToReviewRelation, Map<String, WorkItem> refToWorkItem, Review review) {
        // For example, loaded refs {a, b} against existing refs {b, c} give create {a}, update {b}
        // and delete {c}.
        Collection<String> toCreate = CollectionUtils.subtract(refToWorkItem.keySet(), refToReviewRelation.keySet());
        Collection<String> toUpdate = CollectionUtils.intersection(refToWorkItem.keySet(), refToReviewRelation.keySet());
        Collection<String> toDelete = CollectionUtils.subtract(refToReviewRelation.keySet(), refToWorkItem.keySet());

        createStatuses(toCreate, refToWorkItem, review);
        updateStatuses(toUpdate, refToWorkItem, refToReviewRelation);
        deleteStatuses(toDelete, refToReviewRelation);
    }

    protected void createStatuses(Collection<String> toCreate, Map<String, WorkItem> refToWorkItem, Review review) {
        for (String context : toCreate) {
            createNewReviewRelation(refToWorkItem.get(context), review);
        }
    }

    private void deleteStatuses(Collection<String> toDelete, Map<String, RemoteSystemReviewRelation> refToReviewRelation) {
        for (String ref : toDelete) {
            // Every ref here comes from the relation map's own keys, so the lookup finds a
            // relation.
            refToReviewRelation.get(ref).delete();
        }
    }

    private void updateStatuses(Collection<String> toUpdate, Map<String, WorkItem> refToWorkItem, Map<String, RemoteSystemReviewRelation> refToReviewRelation) {
        for (String context : toUpdate) {
            updateExistingReviewRelation(refToReviewRelation.get(context), refToWorkItem.get(context));
        }
    }

    /**
     * Keys must match the relation refs used by toRefToBuildStatusReviewRelation. An update sets
     * the ref to the work item id, so keys that differ from ids would fail to match on the next
     * run.
     */
    protected abstract Map<String, WorkItem> loadStatuses(String commitHead, Review review) throws IOException;

    protected Map<String, RemoteSystemReviewRelation> toRefToBuildStatusReviewRelation(List<RemoteSystemReviewRelation> remoteSystemItems) {
        List<RemoteSystemReviewRelation> buildStatuses = remoteSystemItems.stream().filter(rel -> RemoteSystemReviewRelation.Type.BUILD_STATUS.equals(rel.getRelationType())).collect(Collectors.toList());
        // If two relations share a ref, the first is kept and the later one is deleted while the
        // map is being built, leaving one relation per ref.
        return buildStatuses.stream().collect(Collectors.toMap(RemoteSystemReviewRelation::getRef, Function.identity(), (rel1, rel2) -> {
            rel2.delete();
            return rel1;
        }));
    }

    protected abstract RemoteSystemPullRequest getPullRequest(Review review) throws IOException;

    protected void createNewReviewRelation(WorkItem buildStatus, Review review) {
        // Creates and saves a BUILD_STATUS relation right away, using the work item's id, title
        // and status.
        engine.remoteSystemReviewRelationCreate(
                review.getId(),
                -1,
                remoteSystem.getId(),
                buildStatus.getId(),
                buildStatus.getTitle(),
                buildStatus.getStatus(),
                RemoteSystemReviewRelation.Type.BUILD_STATUS
        ).save();
    }

    protected void updateExistingReviewRelation(RemoteSystemReviewRelation relation, WorkItem buildStatus) {
        relation.setStatus(buildStatus.getStatus());
        relation.setTitle(buildStatus.getTitle());
        relation.setRef(buildStatus.getId());
        // Records when this status was last checked.
        relation.setLastStatusCheck(new Date());
        relation.save(true);
    }

    private List<Review> getRelatedReviews(List<String> branches) {
        List<RemoteSystemReviewRelation> relations = new ArrayList<>();
        for (String branch : branches) {
            // Looks up PR-type relations of this remote system for each branch and collects them
            // all.
            relations.addAll(engine.remoteSystemReviewRelationFind(0, null, null, remoteSystem.getId(), branch,
                    null, RemoteSystemReviewRelation.Type.PR.name())
            );
        }
        // One review is produced per relation; duplicates are not removed.
        return relations.stream().map(relation -> relation.getReview()).collect(Collectors.toList());
    }

    protected abstract List<String> getBranches(BuildStatusPayload buildStatusPayload);

    protected abstract BuildStatusPayload getBuildStatusPayload(String payload) throws IOException;

}

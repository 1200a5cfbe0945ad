/*
 * Pushes Collaborator review phase changes to a linked remote system through that system's
 * RemoteSystemService. The constructor caches the review, remote system, service and pull-request
 * flag from one relation. For a pull request, each review* method fetches the commits to update on
 * the calling thread. It then sets commit status, posts a pull-request comment and may trigger
 * auto-merge or auto-close on a new thread. For other relations it comments on each changelist's
 * commit in the background. isMergedWithSignature decides whether completion or signing drives the
 * pull-request update, so exactly one of reviewCompleted and reviewSigned acts.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.domain.CommitStatus;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({"java:S112", "java:S3776"})//exceptions signature, cognitive complexity
public class RemoteSystemPhaseChanger {

    protected RemoteSystemService service;
    protected RemoteSystem remoteSystem;
    protected RemoteSystemReviewRelation reviewRelation;
    protected Review review;
    protected boolean isPullRequest;
    protected int pullRequestId;
    private static final Log log = LogFactory.getLog(RemoteSystemPhaseChanger.class);


    // Every field is read once here, so later changes to the relation are not seen by this
    // instance; the relation's remote id is kept as pullRequestId and is used only on the
    // pull-request branches.
    public RemoteSystemPhaseChanger(RemoteSystemReviewRelation reviewRelation) throws RemoteSystemIntegrationException {
        this.review = reviewRelation.getReview();
        this.remoteSystem = reviewRelation.getRemoteSystem();
        this.reviewRelation = reviewRelation;
        this.service = remoteSystem.getService();
        this.isPullRequest = reviewRelation.isPullRequest();
        this.pullRequestId = reviewRelation.getRemoteId();
    }

    // When the merge waits for a signature, the pull request is left alone here and reviewSigned
    // does the update instead. The commit fetch runs synchronously, so its IOException reaches the
    // caller. The later steps run on a new thread, so the method returns before the status
    // changes. They run in a fixed order: status, comment, auto-merge, then the reopen-rule
    // notice. An IOException in any of them is logged and skips the rest.
    public void reviewCompleted() throws IOException {
        if (this.isPullRequest) {
            if (!isMergedWithSignature()) {
                List<? extends RemoteSystemCommit> commits = service.getCommitsToUpdateStatus(reviewRelation, review, false);
                new Thread(() -> {
                    try {
                        service.setStatus(review, commits, CommitStatus.byReviewPhase(review.getPhase()), reviewRelation);
                        service.addPullRequestComment(pullRequestId, generateReviewCompletedComment());
                        service.processAutoMerge(pullRequestId);
                        service.notifyAboutReopenRules(pullRequestId);
                    } catch (IOException e) {
                        log.error(e);
                    }
                }).start();
            }
        } else {
            postCommentToEachCommit(generateReviewCompletedComment());
        }
    }

    // Mirror of reviewCompleted for the signature-gated case: it acts only when
    // isMergedWithSignature is true, sends no reopen-rule notice, and does nothing at all for
    // non-pull-request relations.
    public void reviewSigned() throws IOException {
        if (this.isPullRequest) {
            if (isMergedWithSignature()) {
                List<? extends RemoteSystemCommit> commits = service.getCommitsToUpdateStatus(reviewRelation, review, false);
                new Thread(() -> {
                    try {
                        service.setStatus(review, commits, CommitStatus.byReviewPhase(review.getPhase()), reviewRelation);
                        service.addPullRequestComment(pullRequestId, generateReviewCompletedComment());
                        service.processAutoMerge(pullRequestId);
                    } catch (IOException e) {
                        log.error(e);
                    }
                }).start();
            }
        }
    }

    // Rework only refreshes the commit status from the current phase; no comment is posted, and
    // non-pull-request relations are ignored.
    public void reviewRework() throws IOException {
        if (this.isPullRequest) {
            List<? extends RemoteSystemCommit> commits = service.getCommitsToUpdateStatus(reviewRelation, review, false);
            new Thread(() -> service.setStatus(review, commits, CommitStatus.byReviewPhase(review.getPhase()), reviewRelation)).start();
        }
    }

    public void reviewDeleted() throws IOException {
        String comment = "Corresponding review in Collaborator has been deleted.";

        if (this.isPullRequest) {
            // Only this call passes true for clearJustReviewedPhase, and the status is forced to
            // FAILURE instead of being derived from the phase, since a deleted review has no phase
            // to report.
            List<? extends RemoteSystemCommit> commits = service.getCommitsToUpdateStatus(reviewRelation, review, true);
            new Thread(() -> {
                try {
                    service.setStatus(review, commits, CommitStatus.FAILURE, reviewRelation);
                    service.addPullRequestComment(pullRequestId, comment);
                    service.processAutoClose(pullRequestId);
                } catch (IOException e) {
                    log.error(e);
                }
            }).start();
        } else {
            postCommentToEachCommit(comment);
        }
    }

    // The reject text, when present, follows the service's newLine separator; with the base
    // class's single space, reason "Missing tests" yields "Corresponding review in Collaborator
    // has been rejected. Missing tests".
    public void reviewRejected() throws IOException {
        StringBuilder builder = new StringBuilder("Corresponding review in Collaborator has been rejected.");
        String reason = review.getRejectEventText();
        if (StringUtils.isNotEmpty(reason)) {
            builder.append(service.newLine()).append(reason);
        }
        String comment = builder.toString();
        processClose(comment);
    }

    public void reviewCancelled() throws IOException {
        processClose("Corresponding review in Collaborator has been cancelled.");
    }

    // Uncancelling restores the phase-derived status and comments, but unlike processClose it
    // triggers neither auto-close nor auto-merge.
    public void reviewUncancelled() throws IOException {
        String comment = "Corresponding review in Collaborator has been uncancelled.";

        if (this.isPullRequest) {
            List<? extends RemoteSystemCommit> commits = service.getCommitsToUpdateStatus(reviewRelation, review, false);
            new Thread(() -> {
                service.setStatus(review, commits, CommitStatus.byReviewPhase(review.getPhase()), reviewRelation);
                service.addPullRequestComment(pullRequestId, comment);
            }).start();
        } else {
            postCommentToEachCommit(comment);
        }
    }

    // Same flow as reviewUncancelled, differing only in the comment text.
    public void reviewReopened() throws IOException {
        String comment = "Corresponding review in Collaborator has been reopened.";

        if (this.isPullRequest) {
            List<? extends RemoteSystemCommit> commits = service.getCommitsToUpdateStatus(reviewRelation, review, false);
            new Thread(() -> {
                service.setStatus(review, commits, CommitStatus.byReviewPhase(review.getPhase()), reviewRelation);
                service.addPullRequestComment(pullRequestId, comment);
            }).start();
        } else {
            postCommentToEachCommit(comment);
        }
    }

    // Shared by rejection and cancellation: status comes from the review's current phase, then the
    // comment is posted and auto-close runs, in that order; an IOException from either of the last
    // two is only logged.
    private void processClose(String comment) throws IOException {
        if (this.isPullRequest) {
            List<? extends RemoteSystemCommit> commits = service.getCommitsToUpdateStatus(reviewRelation, review, false);
            new Thread(() -> {
                try {
                    service.setStatus(review, commits, CommitStatus.byReviewPhase(review.getPhase()), reviewRelation);
                    service.addPullRequestComment(pullRequestId, comment);
                    service.processAutoClose(pullRequestId);
                } catch (IOException e) {
                    log.error(e);
                }
            }).start();
        } else {
            postCommentToEachCommit(comment);
        }
    }


    // A signature counts as needed when global e-signatures are enabled, or when template
    // e-signatures are enabled and any role of the review's template requires one. The result is
    // true only if the remote configuration also waits for signing before merging. Example: global
    // off, template on, one signing role, wait flag on gives true. The cast requires the remote
    // system's JSON config to be a PrRemoteSystemConfig.
    private boolean isMergedWithSignature() {
        boolean signThisTemplate;

        boolean globalBasedESigns = review.getEngine().getSystemGlobals().getEnableGlobalBasedESigs();
        boolean templateEsigns = review.getEngine().getSystemGlobals().getEnableTemplateBasedESigs();
        signThisTemplate = globalBasedESigns;
        if (templateEsigns) {
            //We need to check that at least one role requires an electronic signature.
            for (Role role : review.getTemplate().getRoles(true)) {
                if (role.isRequiredElectronicSignature()) {
                    signThisTemplate = true;
                    break;
                }
            }
        }
        return signThisTemplate && ((PrRemoteSystemConfig) remoteSystem.getJsonConfig()).getWaitForSignBeforeMerge();
    }

    // Appends one "Role: User." entry per user assignment after the service separator, e.g. with
    // the default space "…has been completed. Author: Ann. Reviewer: Bob."; with no assignments
    // only the first sentence remains.
    private String generateReviewCompletedComment() {
        StringBuilder builder = new StringBuilder("Corresponding review in Collaborator has been completed.");
        List<Assignment> userAssignments = review.getUserAssignments();
        for (Assignment assignment : userAssignments) {
            builder.append(service.newLine()).append(assignment.getRole().getDisplayName()).append(
                    ": ").append(assignment.getUser().getDisplayName()).append('.');
        }
        return builder.toString();
    }

    // Changelists are read on the calling thread and the comments are posted on a new one;
    // changelists whose cleaned SCM identifier is null or empty are skipped, so nothing is posted
    // for them.
    private void postCommentToEachCommit(String comment) {
        List<Changelist> changelists = review.getChangelists(true, false);
        new Thread(() -> {
            for (Changelist changelist : changelists) {
                String scmIdentifier = changelist.getScmIdentifierClean();
                if (StringUtils.isNotEmpty(scmIdentifier)) {
                    service.addCommitComment(scmIdentifier, comment);
                }
            }
        }).start();
    }
}

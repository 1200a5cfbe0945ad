/*
 * Carries out remote operations for one GitLab project, whose id, tokens and auto-merge or
 * auto-close options come from the GitLabConfig of the RemoteSystem. Each operation reads the
 * project id from that config, calls AbstractGitlabApi and adapts the results into shared types
 * such as GitLabMergeRequest, GitLabCommitInfo and DMPullRequestInfo. Webhooks are recognised by
 * the server's external URL prefix. The comment and status methods log an IOException and carry
 * on. The merge-request queries, the webhook methods and the auto-merge and auto-close methods
 * pass it on to the caller.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab.service;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMPullRequestInfo;
import com.welvitro.ccollab.datamodel.remotesystem.domain.CommitStatus;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.AbstractGitlabApi;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.GitLabConfig;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.GitlabAPITraceable;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain.GitLabCommitInfo;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain.GitLabMergeRequest;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain.GitlabProjectHookWrapper;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemService;
import com.welvitro.ccollab.datamodel.remotesystem.utils.MessageGeneratingUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.BooleanUtils;
import org.gitlab.api.models.GitlabCommit;
import org.gitlab.api.models.GitlabCommitStatus;
import org.gitlab.api.models.GitlabMergeRequest;
import org.gitlab.api.models.GitlabNote;
import org.gitlab.api.models.GitlabProjectHook;

/**
 * Remote operations on the configured GitLab project: merge requests, webhooks, commit statuses
 * and comments.
 */
public class GitLabService extends RemoteSystemService {

    /**
     * Appended to the server's external URL to form the address the hook posts to.
     */
    private static final String WEBHOOK_PATH = "/services/webhooks/gitlab";
    /**
     * GitLab's state for an open merge request; in any other state getPullRequestInfo returns an
     * empty DMPullRequestInfo.
     */
    private static final String OPENED = "opened";

    private final AbstractGitlabApi api;

    public GitLabService(Engine engine, RemoteSystem remoteSystem) {
        // Builds a traced API client from the config's host and API token. The config must be a
        // GitLabConfig, or the cast throws ClassCastException.
        this(engine, remoteSystem, new GitlabAPITraceable(((GitLabConfig) remoteSystem.getJsonConfig()).getHost(),
                ((GitLabConfig) remoteSystem.getJsonConfig()).getApiToken()));
    }

    public GitLabService(Engine engine, RemoteSystem remoteSystem, AbstractGitlabApi api) {
        this.engine = engine;
        this.remoteSystem = remoteSystem;
        // config is inherited; it is cast here and cast again in getConfig, and both refer to the
        // same object.
        this.config = (GitLabConfig) remoteSystem.getJsonConfig();
        this.api = api;
    }

    private GitLabConfig getConfig() {
        return (GitLabConfig) config;
    }

    private Serializable getProjectId() {
        return getConfig().getProjectId();
    }

    private String getWebhookUrl() {
        // Uses the same prefix that getWebhook and deleteWebhook test against, so a hook created
        // here is later found by them.
        return engine.getSystemGlobals().getUrlExternal(false) + WEBHOOK_PATH;
    }

    @Override
    public List<? extends RemoteSystemPullRequest> getPullRequests() throws IOException {
        // Each API merge request is converted to the domain type, keeping the order in which the
        // API returns them.
        return api.getMergeRequests(getProjectId()).stream().map(GitLabMergeRequest::from).collect(Collectors.toList());
    }

    @Override
    public RemoteSystemPullRequest getPullRequest(int pullRequestId) throws IOException {
        return GitLabMergeRequest.from(api.getMergeRequest(getProjectId(), pullRequestId));
    }

    @Override
    public List<String> testConnection() {
        // Field validation runs first, and any errors it reports are returned without contacting
        // the server.
        List<String> errors = config.validateFields();
        if (!errors.isEmpty()) {
            return errors;
        }
        errors = new ArrayList<>();
        try {
            // Fetching the project serves only as a connection probe; the result is discarded.
            api.getProject(getProjectId());
        } catch (FileNotFoundException e) {
            errors.add("Specified repository was not found");
            log.error(e, e);
        } catch (IOException e) {
            errors.add("Network is unreachable");
            log.error(e, e);
        }
        // An empty list means the connection test passed.
        return errors;
    }

    @Override
    public GitlabProjectHookWrapper getWebhook() throws IOException {
        for (GitlabProjectHook hook : api.getProjectHooks(getProjectId())) {
            // Hooks without a URL are skipped. The first hook whose URL starts with the external
            // URL is returned, and null is returned when none matches.
            if (hook.getUrl() != null && hook.getUrl().startsWith(engine.getSystemGlobals().getUrlExternal(false))) {
                return new GitlabProjectHookWrapper(hook);
            }
        }
        return null;
    }

    /**
     * The hook sends push, merge request and comment events, the three the processor handles.
     */
    @Override
    public void createWebhook() throws IOException {
        // The SSL flag comes from a system property and is false when the property is unset. The
        // configured secret token is passed along with the hook.
        api.addProjectHook(getProjectId(), getWebhookUrl(), true, false, true, false, true,
                BooleanUtils.toBoolean(System.getProperty("com.welvitro.collab.datamodel.remotesystem.webhooks.ssl.enable", "false")),
                getConfig().getSecretToken());
        log.info("Webhook for " + getProjectId() + " created successfully");
    }

    @Override
    public void deleteWebhook() throws IOException {
        // Deletes every matching hook, not only the first, and logs each one; when nothing
        // matches, nothing is deleted.
        for (GitlabProjectHook hook : api.getProjectHooks(getProjectId())) {
            if (hook.getUrl() != null && hook.getUrl().startsWith(engine.getSystemGlobals().getUrlExternal(false))) {
                api.deleteProjectHook(hook);
                log.info("Webhook for " + getProjectId() + " deleted successfully");
            }
        }
    }

    /**
     * When the review ends, commits that are the head of another open merge request keep their
     * status.
     */
    @Override
    public List<GitLabCommitInfo> getCommitsToUpdateStatus(RemoteSystemReviewRelation reviewRelation, Review review, boolean deleted) throws IOException {
        // The relation's remote id is used as the merge request id for the API calls below.
        int mergeRequestId = reviewRelation.getRemoteId();
        List<GitLabCommitInfo> commits = new ArrayList<>();
        for (GitlabCommit apiCommit : api.getMergeRequestCommits(getProjectId(), mergeRequestId)) {
            GitLabCommitInfo commit = new GitLabCommitInfo();
            commit.setHash(apiCommit.getId());
            // Only the hash and the link are filled in; the other fields keep their defaults, so
            // submoduleCommit is false and setStatus will not skip these commits.
            commit.setUrl(composeCommitLink(apiCommit.getId()));
            commits.add(commit);
        }
        // A deleted review counts as FAILURE; otherwise the status follows the review phase.
        CommitStatus status = deleted ? CommitStatus.FAILURE : CommitStatus.byReviewPhase(review.getPhase());
        // Commits are filtered out only for the final statuses FAILURE and SUCCESS; for any other
        // status every commit of the merge request is returned.
        if (CommitStatus.FAILURE.equals(status) || CommitStatus.SUCCESS.equals(status)) {
            Set<String> commitsToExclude = findCommitsThatAreHeadsForOpenPullRequests(review, mergeRequestId, deleted);
            // The excluded set is compared with getHash12 of each commit, so it must hold hashes
            // in that same form.
            commits = commits.stream().filter(c -> !commitsToExclude.contains(c.getHash12())).collect(Collectors.toList());
        }
        return commits;
    }

    @Override
    public void setStatus(Review review, List<? extends RemoteSystemCommit> commits, CommitStatus status, RemoteSystemReviewRelation relation) {
        for (RemoteSystemCommit commit : commits) {
            // Submodule commits get no status.
            if (commit.isSubmoduleCommit()) {
                continue;
            }
            try {
                // The status is named COLLABORATOR and links to the review's web page;
                // getPullRequestInfo drops statuses with this name when it counts other builds.
                api.createCommitStatus(getProjectId(), commit.getHash(), status.getGitLabAlias(), null, COLLABORATOR,
                        review.getWebLink(), status.getDescription());
            } catch (IOException e) {
                // A failure is logged and the loop goes on, so one bad commit does not stop
                // statuses for the rest.
                log.error("Cannot set commit status for commit " + commit.getHash() + " for GitLab repo " + config.getRepoUri(), e);
            }
        }
    }

    @Override
    public void addCommitComment(String commit, String message) {
        try {
            // The optional comment arguments are passed as null; a failure is only logged, and the
            // caller is not told.
            api.createCommitComment(getProjectId(), commit, message, null, null, null);
        } catch (IOException e) {
            log.error(e);
        }
    }

    @Override
    public void addCommitComment(RemoteSystemCommit commit, String message) {
        // Submodule commits are skipped silently.
        if (!commit.isSubmoduleCommit()) {
            addCommitComment(commit.getHash(), message);
        }
    }

    @Override
    public void addPullRequestComment(int pullRequestId, String message) {
        try {
            // Fetches the merge request first because the note is attached to that object; either
            // call failing is only logged.
            api.createNote(api.getMergeRequest(getProjectId(), pullRequestId), message);
        } catch (IOException e) {
            log.error(e);
        }
    }

    @Override
    public void addPullRequestCommentIfNotExist(int pullRequestId, String comment) throws IOException {
        GitlabMergeRequest mergeRequest = api.getMergeRequest(getProjectId(), pullRequestId);
        // Matches by exact body equality, so a comment that differs only in whitespace is posted
        // again; on a match, nothing is created.
        for (GitlabNote note : api.getNotes(mergeRequest)) {
            if (comment.equals(note.getBody())) {
                return;
            }
        }
        api.createNote(mergeRequest, comment);
    }

    @Override
    public String composePullRequestReopenedComment() {
        return "GitLab merge request was reopened";
    }

    @Override
    public String composeCommitLink(String commitHash) {
        return config.getRepoUri() + "/commit/" + commitHash;
    }

    @Override
    public String composePullRequestLink(int pullRequestId) {
        return config.getRepoUri() + "/merge_requests/" + pullRequestId;
    }

    @Override
    public void processAutoClose(int pullRequestId) throws IOException {
        // Nothing happens unless auto-close is enabled in the config.
        if (getConfig().getAutoClose().isClose()) {
            IPullRequestInfo prInfo = getPullRequestInfo(pullRequestId);
            // The check runs before closing; if it throws, the close below is not reached.
            checkAutoMergeAndLog(pullRequestId, prInfo, MessageGeneratingUtil.getAutoCloseCommentAndLog(prInfo, pullRequestId,
                    config.getRepoUri(), remoteSystem.getTokenCapitalized()));
            close(pullRequestId);
        }
    }

    @Override
    public void processAutoMerge(int pullRequestId) throws IOException {
        GitLabConfig config = getConfig();
        // Returns without any API call when neither auto-merge nor auto-close is configured.
        if (!(config.getAutoMerge().isMerge() || config.getAutoMerge().isClose())) {
            return;
        }
        IPullRequestInfo prInfo = getPullRequestInfo(pullRequestId);
        // Fetched once and used both to accept by iid and later to read the source branch to
        // delete.
        GitlabMergeRequest mergeRequest = api.getMergeRequest(getProjectId(), pullRequestId);
        // When both merge and close are configured, merging takes precedence.
        if (config.getAutoMerge().isMerge()) {
            checkAutoMergeAndLog(pullRequestId, prInfo, MessageGeneratingUtil.getAutoMergeCommentAndLog(prInfo, pullRequestId,
                    config.getRepoUri(), remoteSystem.getTokenCapitalized()));
            api.acceptMergeRequest(getProjectId(), mergeRequest.getIid(), null);
            log.info("Merge request #" + pullRequestId + " was merged in GitLab repo " + config.getRepoUri());
        } else {
            checkAutoMergeAndLog(pullRequestId, prInfo, MessageGeneratingUtil.getAutoCloseCommentAndLog(prInfo, pullRequestId,
                    config.getRepoUri(), remoteSystem.getTokenCapitalized()));
            close(pullRequestId);
        }
        // Branch deletion follows either a merge or a close, whenever the config asks for it.
        if (config.getAutoMerge().deleteBranchNeeded()) {
            api.deleteBranch(getProjectId(), mergeRequest.getSourceBranch());
            log.info("Branch " + mergeRequest.getSourceBranch() + " was deleted in GitLab repo " + config.getRepoUri());
        }
    }

    private void close(int pullRequestId) throws IOException {
        // The merge request is fetched again to get its iid, and the update is sent with every
        // field null except "close".
        GitlabMergeRequest mergeRequest = api.getMergeRequest(getProjectId(), pullRequestId);
        api.updateMergeRequest(getProjectId(), mergeRequest.getIid(), null, null, null, "close", null, null);
        log.info("Merge request #" + pullRequestId + " was closed in GitLab repo " + config.getRepoUri());
    }

    @Override
    public IPullRequestInfo getPullRequestInfoForMerge(int pullRequestId) throws IOException {
        GitLabConfig config = getConfig();
        if (!(config.getAutoMerge().isMerge() || config.getAutoMerge().isClose())) {
            // Returns an empty info object without calling the API when no auto action is
            // configured.
            return new DMPullRequestInfo();
        }
        return getPullRequestInfo(pullRequestId);
    }

    @Override
    public IPullRequestInfo getPullRequestInfoForClose(int pullRequestId) throws IOException {
        if (getConfig().getAutoClose().isClose()) {
            return getPullRequestInfo(pullRequestId);
        }
        return new DMPullRequestInfo();
    }

    /**
     * Builds of other pipelines count as other builds; those pending or running are unfinished.
     */
    private IPullRequestInfo getPullRequestInfo(int pullRequestId) throws IOException {
        GitlabMergeRequest mergeRequest = api.getMergeRequest(getProjectId(), pullRequestId);
        // Merge requests that are not open yield an empty info object.
        if (!OPENED.equals(mergeRequest.getState())) {
            return new DMPullRequestInfo();
        }
        // Reads the statuses on the merge request's head sha and drops this service's own
        // COLLABORATOR status, so only other builds remain.
        List<GitlabCommitStatus> otherStatuses = api.getCommitStatuses(getProjectId(), mergeRequest.getSha()).stream()
                .filter(status -> !COLLABORATOR.equals(status.getName()))
                .collect(Collectors.toList());
        boolean unfinished = otherStatuses.stream()
                .anyMatch(status -> "pending".equals(status.getStatus()) || "running".equals(status.getStatus()));
        // For example, a head with only a COLLABORATOR status and no other status gives false for
        // the last two values, while adding one "running" build makes both of them true.
        return new DMPullRequestInfo(true, "cannot_be_merged".equals(mergeRequest.getMergeStatus()), false,
                !otherStatuses.isEmpty(), unfinished);
    }
}

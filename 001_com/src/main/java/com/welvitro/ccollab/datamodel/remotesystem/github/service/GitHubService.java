/*
 * Connects one configured GitHub repository to reviews: it reads pull requests, tests the
 * connection, manages the webhook that points back at this server's external URL, sets required
 * status checks on branches, posts commit statuses and comments, and auto-merges or auto-closes
 * pull requests. Every call goes through one GitHubAPI client, built from or injected alongside
 * the GitHubConfig taken from the RemoteSystem. Branch selection for status checks treats a null,
 * empty or lone "master" list as master only, "*" as all branches, and any other entries as
 * regular expressions matched against whole branch names. Auto-merge and auto-close read pull
 * request state before acting, so the head branch can still be deleted afterwards.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.service;

import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMPullRequestInfo;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.domain.CommitStatus;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubAPI;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubApiException;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubConfig;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubBranch;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubCombinedStatus;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubCommit;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubEvent;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubPullRequestComment;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubWebhook;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.branchprotection.BranchProtectionFilter;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemService;
import com.welvitro.ccollab.datamodel.remotesystem.service.statuscheck.StatusCheckRequiredService;
import com.welvitro.ccollab.datamodel.remotesystem.utils.MessageGeneratingUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang.BooleanUtils;

public class GitHubService extends RemoteSystemService implements StatusCheckRequiredService {

    /**
     * Client for every GitHub call; replaced through setApi or the three-argument constructor.
     */
    private GitHubAPI api;

    /**
     * The stored JSON config is cast to GitHubConfig, so a RemoteSystem holding another config
     * type fails here with ClassCastException; the client is then built from the config's API host
     * and token.
     */
    public GitHubService(Engine engine, RemoteSystem remoteSystem) {
        this.engine = engine;
        this.remoteSystem = remoteSystem;
        this.config = (GitHubConfig) remoteSystem.getJsonConfig();
        this.api = GitHubAPI.build(getConfig().getApiHost(), this.config.getApiToken());
    }

    /**
     * Same setup, but a ready client is used instead of one built from the config.
     */
    public GitHubService(Engine engine, RemoteSystem remoteSystem, GitHubAPI api) {
        this.engine = engine;
        this.remoteSystem = remoteSystem;
        this.config = (GitHubConfig) remoteSystem.getJsonConfig();
        this.api = api;
    }

    public void setApi(GitHubAPI api) {
        this.api = api;
    }

    private GitHubConfig getConfig() {
        return (GitHubConfig) config;
    }

    @Override
    public List<? extends RemoteSystemPullRequest> getPullRequests() throws IOException {
        return api.getPullRequests(config.getRepoName());
    }

    @Override
    public RemoteSystemPullRequest getPullRequest(int pullRequestId) throws IOException {
        return api.getPullRequest(config.getRepoName(), pullRequestId);
    }

    @Override
    public List<String> testConnection() {
        // Field validation errors are returned without any network call; otherwise the same list
        // goes on to collect connection errors.
        List<String> errors = config.validateFields();
        if (!errors.isEmpty()) {
            return errors;
        }

        try {
            // Only reachability matters here; the repository that is returned is discarded.
            api.getRepository(config.getRepoName());
        } catch (SSLHandshakeException e) {
            // An SSL handshake failure becomes an error only for GitHub Enterprise; for other
            // hosts the error list is left as it was.
            if (getConfig().isGitHubEnterprise()) {
                errors.add("Additional SSL configuration required");
                log.error(e, e);
            }
        } catch (GitHubApiException e) {
            switch (e.getResponseCode()) {
                case HttpURLConnection.HTTP_NOT_FOUND:
                    errors.add("Specified repository was not found");
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    errors.add("Failed to authorize user");
                    break;
                default:
                    errors.add("Something went wrong");
                    break;
            }
            log.error(e, e);
        } catch (IOException e) {
            errors.add("Network is unreachable");
            log.error(e, e);
        }
        return errors;
    }

    @Override
    public GitHubWebhook getWebhook() throws IOException {
        List<GitHubWebhook> webhooks = api.getWebhooks(config.getRepoName());
        // Returns the first webhook whose URL starts with this server's external URL, or null when
        // none does; webhooks with no URL are skipped.
        for (GitHubWebhook webhook : webhooks) {
            if (webhook.getConfig().getUrl() != null && webhook.getConfig().getUrl()
                    .startsWith(engine.getSystemGlobals().getUrlExternal(false))) {
                return webhook;
            }
        }
        return null;
    }

    @Override
    public void createWebhook() throws IOException {
        try {
            String repo = new GitHubUrlConverter(config.getRepoUri()).getRepoFullName();
            // The webhook is registered as active for every GitHubEvent value, posting to
            // /services/webhooks/github on the external URL with the configured secret; the SSL
            // flag comes from a system property and is false when unset.
            api.createWebhook(repo,
                    GitHubEvent.getValues(),
                    true,
                    engine.getSystemGlobals().getUrlExternal(false) + "/services/webhooks/github",
                    getConfig().getSecretToken(),
                    BooleanUtils.toBoolean(System.getProperty("com.welvitro.collab.datamodel.remotesystem.webhooks.ssl.enable", "false")));
            log.info("Webhook for " + repo + " created successfully");
        } catch (GitHubApiException e) {
            handleApiWebhooksException(e);
        }
    }

    @Override
    public void deleteWebhook() throws IOException {
        try {
            String repo = new GitHubUrlConverter(config.getRepoUri()).getRepoFullName();
            List<GitHubWebhook> webhooks = api.getWebhooks(repo);
            // Deletes every matching webhook, not only the first one that getWebhook would return.
            for (GitHubWebhook webhook : webhooks) {
                if (webhook.getConfig().getUrl() != null && webhook.getConfig().getUrl()
                        .startsWith(engine.getSystemGlobals().getUrlExternal(false))) {
                    api.deleteWebhook(repo, webhook.getId());
                    log.info("Webhook for " + repo + " deleted successfully");
                }
            }
        } catch (GitHubApiException e) {
            handleApiWebhooksException(e);
        }
    }

    private void handleApiWebhooksException(GitHubApiException e) throws IOException {
        log.error(e, e);
        // A 404 from the webhook endpoints is reported as missing permission; any other status
        // rethrows the original exception.
        switch (e.getResponseCode()) {
            case HttpURLConnection.HTTP_NOT_FOUND:
                throw new RemoteSystemIntegrationException("User not permitted for this action");
            default:
                throw e;
        }
    }

    @Override
    public void enableRequiredStatusCheck(Collection<String> configBranches) throws IOException {
        String repoFullName = new GitHubUrlConverter(config.getRepoUri()).getRepoFullName();
        // First clears the check from every collaborator-protected branch, so branches dropped
        // from the configuration lose it before the new set is applied.
        disableRequiredStatusCheck(Collections.singletonList("*"));
        List<String> targetBranches = getBranchesToEnable(repoFullName, configBranches);
        for (String branch : targetBranches) {
            api.setRequiredStatusCheck(repoFullName, branch);
        }
    }

    private List<String> getBranchesToEnable(String repoFullName, Collection<String> configBranches) throws IOException {

        // A null, empty or lone "master" list selects master only, without listing the
        // repository's branches.
        if (configBranches == null || configBranches.isEmpty() || (configBranches.size() == 1 && "master".equals(configBranches.iterator().next()))) {
            return Collections.singletonList("master");
        }

        List<String> targetBranches = new ArrayList<>();
        List<String> repoBranches = Lists.transform(api.getBranches(repoFullName, BranchProtectionFilter.ALL), Functions.toStringFunction());
        // "*" is tested as a literal entry before any pattern is compiled, so it never reaches
        // Pattern.compile, where it would be an invalid regex.
        if (configBranches.contains("*")) {
            targetBranches = repoBranches;
        } else {
            for (String repoBranch : repoBranches) {
                for (String configBranch : configBranches) {
                    // Each entry is a regex that must match the whole branch name, e.g. release/.*
                    // matches release/1.0 but not hotfix/release/1; a branch matching two entries
                    // is added twice, and an invalid entry throws PatternSyntaxException.
                    Matcher matcher = Pattern.compile(configBranch).matcher(repoBranch);
                    if (matcher.matches()) {
                        targetBranches.add(repoBranch);
                    }
                }
            }
        }

        return targetBranches;
    }

    @Override
    public void disableRequiredStatusCheck(Collection<String> configBranches) throws IOException {
        String repoFullName = new GitHubUrlConverter(config.getRepoUri()).getRepoFullName();
        Collection<String> targetBranches = getBranchesToDisable(repoFullName, configBranches);
        for (String branch : targetBranches) {
            api.removeRequiredStatusCheckContext(repoFullName, branch);
        }
    }

    private Collection<String> getBranchesToDisable(String repoFullName, Collection<String> configBranches) throws IOException {
        Collection<String> targetBranches = new ArrayList<>();
        // Uses the same master default as getBranchesToEnable, but here "*" selects only
        // collaborator-protected branches, and patterns are matched only against branches that
        // have protection enabled.
        if (configBranches == null || configBranches.isEmpty() || (configBranches.size() == 1 && "master".equals(configBranches.iterator().next()))) {
            targetBranches.add("master");
        } else {
            if (configBranches.contains("*")) {
                targetBranches.addAll(getCollaboratorProtectedBranches(repoFullName));
            } else {
                List<String> repoBranches = Lists
                        .transform(api.getBranches(repoFullName, BranchProtectionFilter.ENABLED), Functions.toStringFunction());
                for (String repoBranch : repoBranches) {
                    for (String configBranch : configBranches) {
                        Matcher matcher = Pattern.compile(configBranch).matcher(repoBranch);
                        if (matcher.matches()) {
                            targetBranches.add(repoBranch);
                        }
                    }
                }
            }
        }
        return targetBranches;
    }

    private Collection<String> getCollaboratorProtectedBranches(String repoFullName) throws IOException {
        // Keeps the protected branches flagged by isProtectedByCollaborator and returns their
        // string forms; the Guava filter and transform return views over the fetched list rather
        // than copies.
        Collection<GitHubBranch> protectedBranches = api.getBranches(repoFullName, BranchProtectionFilter.ENABLED);
        Collection<GitHubBranch> collabChecks = Collections2.filter(protectedBranches, new Predicate<GitHubBranch>() {
            @Override
            public boolean apply(GitHubBranch branch) {
                return branch.isProtectedByCollaborator();
            }
        });
        return Collections2.transform(collabChecks, Functions.toStringFunction());
    }

    @Override
    public void setStatus(Review review, List<? extends RemoteSystemCommit> commits, CommitStatus status, RemoteSystemReviewRelation relation) {
        for (RemoteSystemCommit commit : commits) {
            // Only commits whose URL resolves to the configured repository get a status; an I/O
            // failure on one commit is logged and the remaining commits are still processed.
            if (config.getRepoName().equals(new GitHubUrlConverter(commit.getUrl()).getRepoFullName())) {
                try {
                    api.createStatus(config.getRepoName(), commit.getHash(), status.getGitHubAlias(),
                            status.getDescription(), review.getWebLink(), "Collaborator");
                } catch (IOException e) {
                    log.error("Cannot set commit status for commit " + commit.getHash() + " for GitHub repo " + config.getRepoURI(), e);
                }
            }
        }
    }

    @Override
    public List<GitHubCommit> getCommitsToUpdateStatus(RemoteSystemReviewRelation reviewRelation, Review review, boolean deleted) throws IOException {
        int pullRequestNumber = reviewRelation.getRemoteId();
        List<GitHubCommit> commits = api.getPullRequestCommits(config.getRepoName(), pullRequestNumber);
        // A deleted review always maps to FAILURE; otherwise the status follows the review phase.
        CommitStatus status = deleted ? CommitStatus.FAILURE : CommitStatus.byReviewPhase(review.getPhase());
        // For FAILURE and SUCCESS, commits whose getHash12 value appears in the set from
        // findCommitsThatAreHeadsForOpenPullRequests are left out of the update; other statuses
        // return every commit of the pull request.
        if (CommitStatus.FAILURE.equals(status) || CommitStatus.SUCCESS.equals(status)) {
            Set<String> commitsToExclude = findCommitsThatAreHeadsForOpenPullRequests(
                    review, pullRequestNumber, deleted);
            commits = commits.stream().filter(c -> !commitsToExclude.contains(c.getHash12()))
                    .collect(Collectors.toList());
        }
        return commits;
    }

    @Override
    public void addCommitComment(String commit, String text) {
        try {
            // Posts a comment with no file path or position; failures are logged and never thrown
            // to the caller.
            api.createCommitComment(config.getRepoName(), commit, text, null, null);
        } catch (IOException e) {
            log.error(e);
        }
    }

    @Override
    public void addCommitComment(RemoteSystemCommit commit, String text) {
        // Submodule commits receive no comment.
        if (!commit.isSubmoduleCommit()) {
            addCommitComment(commit.getHash(), text);
        }
    }

    @Override
    public void addPullRequestComment(int pullRequestId, String text) {
        try {
            api.createPullRequestComment(config.getRepoName(), pullRequestId, text);
        } catch (IOException e) {
            log.error(e);
        }
    }

    /**
     * <b>Attention!<b/>
     * Call to this method retrieves comments from GitHub. Use this method only if you are sure that it needed
     */
    @Override
    public void addPullRequestCommentIfNotExist(int pullRequestId, String text) throws IOException {
        // Any existing comment whose text equals the new text exactly, case included, stops the
        // new comment from being posted.
        List<GitHubPullRequestComment> comments = api.getPullRequestComments(config.getRepoName(), pullRequestId);
        Collections.sort(comments, GitHubPullRequestComment.BY_CREATED_DATE);
        for (GitHubPullRequestComment comment : comments) {
            if (comment.getText().equals(text)) {
                return;
            }
        }
        addPullRequestComment(pullRequestId, text);
    }

    @Override
    public String newLine() {
        // Line breaks in composed comment text are written as HTML breaks.
        return "<br>";
    }

    @Override
    public String composePullRequestReopenedComment() {
        return "GitHub pull request was reopened";
    }

    @Override
    public String composeCommitLink(String commitHash) {
        return config.getRepoUri() + "/commit/" + commitHash;
    }

    @Override
    public String composePullRequestLink(int pullRequestId) {
        return config.getRepoUri() + "/pull/" + pullRequestId;
    }

    @Override
    public void processAutoClose(int number) throws IOException {
        GitHubConfig config = getConfig();
        String repoFullName = config.getRepoName();
        String repoLink = config.getRepoURI();
        // Auto-close runs only when the close option is on; the pull request is read before
        // closing so that its head branch name is known for deletion afterwards.
        if (config.getAutoClose().isClose()) {
            IPullRequestInfo prInfo = getPullRequestInfo(number);
            GitHubPullRequest pullRequest = api.getPullRequest(repoFullName, number);
            // prInfo was read before the close, while getPullRequestInfo could still see the
            // request as open.
            checkAutoMergeAndLog(number, prInfo, MessageGeneratingUtil.getAutoCloseCommentAndLog(prInfo, number, repoLink, remoteSystem.getTokenCapitalized()));
            api.closePullRequest(repoFullName, number);
            log.info("Pull request #" + number + " was closed in GitHub repo " + repoLink);
            if (config.getAutoClose().deleteBranchNeeded()) {
                deleteBranch(pullRequest.getHead().getRef());
            }
        }
    }

    @Override
    public void processAutoMerge(int number) throws IOException {
        GitHubConfig config = getConfig();
        String repoFullName = config.getRepoName();
        String repoLink = config.getRepoURI();
        // Returns early unless auto-merge has merge or close enabled, so no GitHub calls are made.
        if (!(config.getAutoMerge().isMerge() || config.getAutoMerge().isClose())) {
            return;
        }
        IPullRequestInfo prInfo = getPullRequestInfo(number);
        GitHubPullRequest pullRequest = api.getPullRequest(repoFullName, number);
        // When merge and close are both enabled, merge wins and close is not attempted.
        if (config.getAutoMerge().isMerge()) {
            checkAutoMergeAndLog(number, prInfo, MessageGeneratingUtil.getAutoMergeCommentAndLog(prInfo, number, repoLink, remoteSystem.getTokenCapitalized()));
            api.mergePullRequest(repoFullName, pullRequest);
            log.info("Pull request #" + number + " was merged in GitHub repo " + repoLink);
            if (config.getAutoMerge().deleteBranchNeeded()) {
                deleteBranch(pullRequest.getHead().getRef());
            }
        } else if (config.getAutoMerge().isClose()) {
            checkAutoMergeAndLog(number, prInfo, MessageGeneratingUtil.getAutoCloseCommentAndLog(prInfo, number, repoLink, remoteSystem.getTokenCapitalized()));
            api.closePullRequest(repoFullName, number);
            log.info("Pull request #" + number + " was closed in GitHub repo " + repoLink);
            if (config.getAutoMerge().deleteBranchNeeded()) {
                deleteBranch(pullRequest.getHead().getRef());
            }
        }
    }

    /**
     * Protected branches are left in place and only logged; any other branch is deleted.
     */
    private void deleteBranch(String branchName) throws IOException {
        GitHubBranch branch = api.getBranch(config.getRepoName(), branchName);
        if (branch.isBranchProtected()) {
            log.info("Branch " + branchName + " in GitHub repo " + config.getRepoURI() + " is protected and cannot be deleted");
            return;
        }
        api.deleteBranch(config.getRepoName(), branchName);
        log.info("Branch " + branchName + " was deleted in GitHub repo " + config.getRepoURI());
    }

    @Override
    public IPullRequestInfo getPullRequestInfoForMerge(int number) throws IOException {
        GitHubConfig config = getConfig();
        // A disabled option gives an empty DMPullRequestInfo without calling GitHub.
        if (!(config.getAutoMerge().isMerge() || config.getAutoMerge().isClose())) {
            return new DMPullRequestInfo();
        } else {
            return getPullRequestInfo(number);
        }
    }

    @Override
    public IPullRequestInfo getPullRequestInfoForClose(int number) throws IOException {
        GitHubConfig config = getConfig();
        // Same pattern for auto-close: real info only when the close option is on.
        if (config.getAutoClose().isClose()) {
            return getPullRequestInfo(number);
        } else {
            return new DMPullRequestInfo();
        }
    }

    private IPullRequestInfo getPullRequestInfo(int number) throws IOException {
        GitHubPullRequest pullRequest = api.getPullRequest(config.getRepoName(), number);
        // A pull request that is not open yields the default info and skips the status lookup.
        if (!pullRequest.isOpen()) {
            return new DMPullRequestInfo();
        }
        GitHubCombinedStatus status = api.getStatus(config.getRepoName(), pullRequest);
        // The info records open state, merge conflicts, an out-of-date branch, and from the
        // combined status, other builds and unfinished builds.
        return new DMPullRequestInfo(true, pullRequest.hasConflicts(),
                pullRequest.branchIsOutOfDate(), status.hasOtherBuilds(), status.hasUnfinishedBuilds());
    }
}

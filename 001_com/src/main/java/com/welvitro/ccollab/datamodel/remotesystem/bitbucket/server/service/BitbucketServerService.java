/*
 * Connects the remote-system review integration to one Bitbucket Server repository: it reads pull
 * requests and commits, manages the repository webhook that points back at this server's external
 * URL, posts commit statuses and comments, and carries out automatic merge, close and
 * source-branch deletion when the configuration enables them. Most calls go through the api field,
 * built from the configured credentials, base URL and repo name or supplied by the caller. The
 * webhook methods instead build a short-lived API rooted at the host parsed from the repo URI.
 * Auto merge and close first gather pull-request state through getPullRequestInfo and pass it to
 * checkAutoMergeAndLog before acting. The static findRemoteSystem maps an incoming repository
 * payload back to its configured remote system.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.service;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMPullRequestInfo;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.ReviewReopenTrigger;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketApiException;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketDeleteBranch;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketWebhook;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketCommitStatus;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketPullRequestMergeInfo;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerApi;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerConfig;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerCommit;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.payload.BitbucketServerRepository;
import com.welvitro.ccollab.datamodel.remotesystem.domain.CommitStatus;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemService;
import com.welvitro.ccollab.datamodel.remotesystem.utils.MessageGeneratingUtil;
import com.welvitro.ccollab.datamodel.remotesystem.utils.RemoteSystemUrlUtils;
import com.welvitro.util.Separator;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class BitbucketServerService extends RemoteSystemService {

    /**
     * Client for every non-webhook call; setApi can replace it after construction, and later calls
     * then use the new instance.
     */
    private BitbucketServerApi api;

    /**
     * The remote system's JSON config must be a BitbucketServerConfig, or the cast throws
     * ClassCastException before any API is built.
     */
    public BitbucketServerService(Engine engine, RemoteSystem remoteSystem) {
        this.engine = engine;
        this.remoteSystem = remoteSystem;
        this.config = (BitbucketServerConfig) remoteSystem.getJsonConfig();
        BitbucketServerConfig bbconfig = getConfig();
        this.api = BitbucketServerApi.build(bbconfig.getUsername(), bbconfig.getPassword(), bbconfig.getBaseUrl(), bbconfig.getRepoName());
    }

    /**
     * Takes an already built API instead of building one, while still reading the config from the
     * remote system.
     */
    public BitbucketServerService(Engine engine, RemoteSystem remoteSystem, BitbucketServerApi api) {
        this.engine = engine;
        this.remoteSystem = remoteSystem;
        this.config = (BitbucketServerConfig) remoteSystem.getJsonConfig();
        this.api = api;
    }

    private BitbucketServerConfig getConfig() {
        return (BitbucketServerConfig) this.config;
    }

    public void setApi(BitbucketServerApi api) {
        this.api = api;
    }

    @Override
    public List<BitbucketPullRequest> getPullRequests() throws IOException {
        return api.getPullRequests(null, null);
    }

    @Override
    public BitbucketPullRequest getPullRequest(int pullRequestNumber) throws IOException {
        return api.getPullRequest(pullRequestNumber);
    }

    @Override
    public List<String> testConnection() {
        // Invalid config fields are returned at once, so no network call is made with an
        // incomplete setup.
        List<String> errors = config.validateFields();
        if (!errors.isEmpty()) {
            return errors;
        }

        try {
            api.getRepository();
        } catch (RemoteSystemIntegrationException e) {
            // The HTTP code from the failed repository lookup picks the message: 401 and 404 get
            // specific texts, and any other code gets a generic one. A 200 returns the list
            // unchanged.
            switch (e.getResponseCode()) {
                case 200:
                    return errors;
                case 401:
                    errors.add("Failed to authorize user");
                    break;
                case 404:
                    errors.add("Specified repository was not found");
                    break;
                default:
                    errors.add("Something went wrong");
            }
        } catch (IOException e) {
            // Any other I/O failure is reported as an unreachable network and logged with its
            // stack trace.
            errors.add("Network is unreachable");
            log.error(e, e);
            return errors;
        }

        return errors;
    }

    @Override
    public BitbucketWebhook getWebhook() throws IOException {
        BitbucketServerConfig config = getConfig();
        String url = config.getRepoUri();
        // Webhook calls pass the project key and repo name explicitly, so this client is built
        // from the host alone with an empty repo name.
        BitbucketServerApi api = BitbucketServerApi.build(
                config.getUsername(),
                config.getPassword(),
                toHost(url),
                "");

        List<BitbucketWebhook> webhooks = api.getWebhooks(toProjectKey(url), toRepoName(url));
        // The first webhook whose URL starts with this server's external URL counts as ours.
        // Webhooks with a null URL are skipped, and null is returned if nothing matches.
        for (BitbucketWebhook webhook : webhooks) {
            if (webhook.getUrl() != null &&
                    webhook.getUrl().startsWith(engine.getSystemGlobals().getUrlExternal(false))) {
                return webhook;
            }
        }
        return null;
    }

    @Override
    public void createWebhook() throws IOException {
        try {
            String repo = this.config.getRepoUri();
            BitbucketServerConfig config = getConfig();
            BitbucketServerApi api = BitbucketServerApi.build(
                    config.getUsername(),
                    config.getPassword(),
                    toHost(repo),
                    ""
            );
            // The webhook target is the external URL plus "/services/webhooks/bitbucket". It
            // starts with the external URL, so getWebhook and deleteWebhook find it by prefix
            // later.
            api.createWebhook(engine.getSystemGlobals().getUrlExternal(false) + "/services/webhooks/bitbucket",
                    toProjectKey(repo),
                    toRepoName(repo)
            );
            log.info("Webhook for " + new BitbucketServerUrlConverter(repo).getRepoFullName() + " created successfully");
        } catch (BitbucketApiException e) {
            log.error(e, e);
            throw e;
        }
    }

    @Override
    public void deleteWebhook() throws IOException {
        try {
            String url = this.config.getRepoUri();
            BitbucketServerConfig config = getConfig();
            BitbucketServerApi api = BitbucketServerApi.build(
                    config.getUsername(),
                    config.getPassword(),
                    toHost(url),
                    "");

            List<BitbucketWebhook> webhooks = api.getWebhooks(toProjectKey(url), toRepoName(url));
            // Every webhook matching the external URL prefix is deleted, not only the first, and
            // each deletion is logged.
            for (BitbucketWebhook webhook : webhooks) {
                if (webhook.getUrl() != null &&
                        webhook.getUrl().startsWith(engine.getSystemGlobals().getUrlExternal(false))) {
                    api.deleteWebhook(toProjectKey(url), toRepoName(url), webhook.getUuid());
                    log.info("Webhook for " + toRepoName(url) + " deleted successfully");
                }
            }

            log.info("Webhook for " + new BitbucketServerUrlConverter(url).getRepoFullName() + " deleted successfully");
        } catch (BitbucketApiException e) {
            log.error(e, e);
            // A 500 from Bitbucket is reported as a permission problem and every other code as a
            // generic failure. Both are rethrown as RemoteSystemIntegrationException.
            switch (e.getResponseCode()) {
                case 500:
                    throw new RemoteSystemIntegrationException("User not permitted for this action");
                default:
                    throw new RemoteSystemIntegrationException("Cannot manage webhook");
            }
        }
    }

    @Override
    public void setStatus(Review review, List<? extends RemoteSystemCommit> commits, CommitStatus status, RemoteSystemReviewRelation reviewRelation) {
        for (RemoteSystemCommit commit : commits) {
            String hash = commit.getHash();
            try {
                // Commits whose URL points to another repository, judged by comparing repo full
                // names, get no status.
                if (!RemoteSystemUrlUtils.repoFullNamesEqual(remoteSystem, config.getRepoUri(), commit.getUrl())) {
                    continue;
                }
                // The status key and name are both "Collaborator". getPullRequestInfo relies on
                // that name to tell these statuses apart from other builds.
                api.setStatus(hash,
                        status.getDescription(),
                        review.getWebLink(),
                        status.getBitbucketAlias(),
                        "Collaborator",
                        "Collaborator");
            } catch (IOException e) {
                // A failure is logged with the commit hash and repo URI, and the loop goes on with
                // the remaining commits.
                log.error("Couldn't set commit status for commit #"
                         + hash
                         + " for Bitbucket repo "
                         + config.getRepoUri(), e);
            }
        }
    }

    @Override
    public List<BitbucketServerCommit> getCommitsToUpdateStatus(RemoteSystemReviewRelation reviewRelation,
                                                                Review review,
                                                                boolean reviewDeleted) throws IOException {
        // Commits come from the pull request stored as the relation's remote id, and their links
        // are filled in before filtering.
        List<BitbucketServerCommit> commits = api.getPullRequestCommits(reviewRelation.getRemoteId());
        new BitbucketServerApiService(remoteSystem, api).fillCommitLinks(getConfig(), commits);
        // for a final status, leave out commits that are heads of other open pull requests
        CommitStatus status = reviewDeleted ? CommitStatus.FAILURE : CommitStatus.byReviewPhase(review.getPhase());
        // A deleted review always maps to FAILURE. Otherwise the review phase decides, and only
        // the final statuses FAILURE and SUCCESS trigger exclusion.
        if (CommitStatus.FAILURE.equals(status) || CommitStatus.SUCCESS.equals(status)) {
            Set<String> commitsToExclude = findCommitsThatAreHeadsForOpenPullRequests(review,
                    reviewRelation.getRemoteId(),
                    reviewDeleted);
            // A commit is dropped when its getHash12 value equals any entry in the exclusion set,
            // so the set must hold hashes in that same form.
            commits = commits.stream().
                    filter(input -> commitsToExclude.stream().
                            noneMatch(commit -> commit.equals(input.getHash12()))).
                    collect(Collectors.toList());
        }
        return commits;
    }

    @Override
    public void addCommitComment(RemoteSystemCommit commit, String comment) {
        // Submodule commits get no comment; all others are handed to the hash-based overload.
        if (commit.isSubmoduleCommit()) {
            return;
        }
        addCommitComment(commit.getHash(), comment);
    }

    @Override
    public void addCommitComment(String sha, String comment) {
        try {
            // Failures are only logged, so callers never see an exception from commenting.
            api.createCommitComment(sha, comment);
        } catch (IOException e) {
            log.error(e);
        }
    }

    @Override
    public void addPullRequestComment(int pullRequestId, String comment) {
        try {
            // As with commit comments, an I/O failure is logged and swallowed.
            api.createPullRequestComment(pullRequestId, comment);
        } catch (IOException e) {
            log.error(e);
        }
    }

    @Override
    public void addPullRequestCommentIfNotExist(int pullRequestId, String text) {
        // no-op for Bitbucket Server
    }

    @Override
    public String composePullRequestReopenedComment() {
        return "Pull request was reopened";
    }

    @Override
    public String composeCommitLink(String sha) {
        // The commit path is appended to the repo URI, so sha "abc123" gives the repo URI followed
        // by "/commits/abc123".
        return config.getRepoUri() + "/commits/" + sha;
    }

    @Override
    public String composePullRequestLink(int pullRequestId) {
        // Same scheme for pull requests: id 7 gives the repo URI followed by "/pull-requests/7".
        return config.getRepoUri() + "/pull-requests/" + pullRequestId;
    }

    @Override
    public void processAutoMerge(int pullRequestId) throws IOException {
        BitbucketServerConfig config = getConfig();
        // Nothing is fetched unless auto merge or auto close is enabled.
        if (!config.getAutoMerge().isMerge() &&
                !config.getAutoMerge().isClose()) {
            return;
        }

        String repoName = config.getRepoName();
        String repoURI = config.getRepoUri();
        // The pull request is fetched once here, and its version is what the merge and close calls
        // below send.
        BitbucketPullRequest pullRequest = api.getPullRequest(pullRequestId);
        IPullRequestInfo pullRequestInfo = getPullRequestInfo(pullRequestId);

        if (config.getAutoMerge().isMerge()) {
            // checkAutoMergeAndLog receives the gathered state and a generated comment before the
            // merge request is sent.
            checkAutoMergeAndLog(pullRequestId,
                    pullRequestInfo,
                    MessageGeneratingUtil.getAutoMergeCommentAndLog(pullRequestInfo,
                            pullRequestId,
                            repoURI,
                            remoteSystem.getTokenCapitalized()));
            try {
                api.mergePullRequest(pullRequestId,
                        pullRequest.getVersion());
            } catch (BitbucketApiException e) {
                addPullRequestComment(pullRequestId,
                        "Collaborator failed to auto merge pull request");
                throw e;
            }
            log.info("Pull request #" + pullRequestId + " was merged in Bitbucket repo " + repoName);
        }

        // This block is independent of the merge block, so with both flags set both steps run,
        // each with the version fetched above.
        if (config.getAutoMerge().isClose()) {
            checkAutoMergeAndLog(pullRequestId,
                    pullRequestInfo,
                    MessageGeneratingUtil.getAutoCloseCommentAndLog(pullRequestInfo,
                            pullRequestId,
                            repoURI,
                            remoteSystem.getTokenCapitalized()));
            api.closePullRequest(pullRequestId,
                    pullRequest.getVersion());
            log.info("Pull request #" + pullRequestId + " was closed in Bitbucket repo " + repoName);
        }

        // Branch deletion depends only on deleteBranchNeeded and uses the source branch of the
        // pull request fetched at the start.
        if (config.getAutoMerge().deleteBranchNeeded()) {
            deleteSourceBranch(pullRequest);
        }

    }

    private void deleteSourceBranch(BitbucketPullRequest pullRequest) {
        String branchName = pullRequest.getSourceBranch();
        try {
            BitbucketDeleteBranch deleteBranch = new BitbucketDeleteBranch(branchName);
            api.deleteBranch(deleteBranch);
        } catch (IOException e) {
            log.info("Can't delete source branch "
                    + branchName
                    + " while " +
                    ((getConfig().getAutoMerge().isMerge()) ? "merging" : "closing")
                    + " the pull request "
                    + pullRequest.getId());
            return;
        }
        log.info("Delete branch " + branchName + " in Bitbucket repo " + config.getRepoUri());
    }

    @Override
    public void processAutoClose(int pullRequestId) throws IOException {
        // With auto close disabled the call does nothing and makes no API request.
        if (getConfig().getAutoClose().isClose()) {
            IPullRequestInfo pullRequestInfo = getPullRequestInfo(pullRequestId);
            BitbucketPullRequest pullRequest = api.getPullRequest(pullRequestId);
            // The same check and logging path as the auto-merge close step, using the config's
            // repo URI for the generated comment.
            checkAutoMergeAndLog(pullRequestId,
                    pullRequestInfo,
                    MessageGeneratingUtil.getAutoCloseCommentAndLog(pullRequestInfo,
                            pullRequestId,
                            config.getRepoUri(),
                            remoteSystem.getTokenCapitalized()));
            api.closePullRequest(pullRequestId,
                    pullRequest.getVersion());
            log.info("Pull request #" + pullRequestId + " was closed in Bitbucket repo " + config.getRepoName());
        }
    }

    @Override
    public IPullRequestInfo getPullRequestInfoForMerge(int pullRequestId) throws IOException {
        BitbucketServerConfig config = getConfig();
        // When neither auto merge nor auto close is enabled, an empty DMPullRequestInfo is
        // returned without any API call.
        return (!config.getAutoMerge().isMerge() && !config.getAutoMerge().isClose()) ?
                new DMPullRequestInfo() : getPullRequestInfo(pullRequestId);
    }

    @Override
    public IPullRequestInfo getPullRequestInfoForClose(int pullRequestId) throws IOException {
        // Mirrors the merge variant but depends only on the auto-close flag.
        return getConfig().getAutoClose().isClose() ?
                getPullRequestInfo(pullRequestId) : new DMPullRequestInfo();
    }

    private IPullRequestInfo getPullRequestInfo(int pullRequestId) throws IOException {
        BitbucketPullRequest pullRequest = api.getPullRequest(pullRequestId);
        // An inactive pull request yields a default DMPullRequestInfo, so no statuses or merge
        // info are fetched for it.
        if (!pullRequest.isActive()) {
            return new DMPullRequestInfo();
        }

        // Statuses are fetched for the head commit, so they may include builds not tied to this pull request.
        List<BitbucketCommitStatus> statuses = api.getStatuses(pullRequest.getHeadHash());

        // Statuses not named "Collaborator" are other builds; those among them that are not
        // successful are unfinished. For example, Collaborator succeeded plus CI failed gives true
        // for both flags, and Collaborator alone gives false for both.
        boolean hasOtherBuilds =
                statuses.stream().
                anyMatch(status -> !"Collaborator".equals(status.getName()));

        boolean hasUnfinishedBuilds =
                statuses.stream().
                anyMatch(status -> !"Collaborator".equals(status.getName()) && !status.isSuccessful());

        BitbucketPullRequestMergeInfo pullRequestMergeInfo = api.getPullRequestMergeInfo(pullRequestId);
        // Conflict state comes from a separate merge-info call, not from the pull request object.
        boolean hasConflicts = pullRequestMergeInfo.isConflicted();

        // Only the conflict flag and the two build flags vary; the first and third arguments are
        // fixed at true and false.
        return new DMPullRequestInfo(true, hasConflicts, false, hasOtherBuilds, hasUnfinishedBuilds);
    }

    @Override
    public void notifyAboutReopenRules(int pullRequestId) {
        StringBuilder comment = new StringBuilder();

        Set<ReviewReopenTrigger> reopenTriggers = config.reopenBy();
        Separator separator = new Separator(", ");
        // With no configured triggers, the comment lists every ReviewReopenTrigger as one that
        // will not reopen reviews; otherwise only the configured ones are listed.
        if (reopenTriggers.isEmpty()) {
            comment.append("Administrators have configured Collaborator reviews to not reopen when there is a: ");
            for (ReviewReopenTrigger trigger : ReviewReopenTrigger.values()) {
                // The separator goes in before each quoted description, so the list is joined by
                // the separator object's own rule.
                comment.append(separator).append(Strings.quote(trigger.getDescription()));
            }
        } else {
            comment.append("Administrators have configured Collaborator reviews to reopen when there is a: ");
            for (ReviewReopenTrigger trigger : reopenTriggers) {
                comment.append(separator).append(Strings.quote(trigger.getDescription()));
            }
        }

        // The comment is posted through addPullRequestComment, so a failure is logged rather than
        // thrown.
        addPullRequestComment(pullRequestId, comment.toString());
    }

    /**
     * Each helper parses the URL with a new BitbucketServerUrlConverter, so the three parts always
     * come from the same parsing rules.
     */
    private String toHost(String url) {
        return new BitbucketServerUrlConverter(url).getHost();
    }

    private String toProjectKey(String url) {
        return new BitbucketServerUrlConverter(url).getProjectKey();
    }

    private String toRepoName(String url) {
        return new BitbucketServerUrlConverter(url).getRepo();
    }

    public static RemoteSystem findRemoteSystem(BitbucketServerRepository bitbucketServerRepository,
                                                Engine engine) throws RemoteSystemIntegrationException {
        // The repository lookup narrows candidates by the payload's repo URI. The filter then
        // demands a case-insensitive match of both repo name and project key, parsed from each
        // candidate's configured URI.
        List<RemoteSystem> remoteSystems = engine.remoteSystemByRepoLike(bitbucketServerRepository.getRepoUri());
        RemoteSystem remoteSystem = remoteSystems.stream()
                .filter(rs -> {
                    String remoteSystemUrl = rs.getJsonConfig().getRepoUri();
                    BitbucketServerUrlConverter converter = new BitbucketServerUrlConverter(remoteSystemUrl);
                    return bitbucketServerRepository.getName().equalsIgnoreCase(converter.getRepo()) &&
                            bitbucketServerRepository.getProject().getKey().equalsIgnoreCase(converter.getProjectKey());
                })
                .findFirst()
                .orElse(null);

        // If no candidate matches, an exception naming the repo URI is thrown instead of returning
        // null, and the first match wins when several qualify.
        if (remoteSystem == null) {
            throw new RemoteSystemIntegrationException("No remote system found for repo URI " + bitbucketServerRepository.getRepoUri());
        }

        return remoteSystem;
    }
}

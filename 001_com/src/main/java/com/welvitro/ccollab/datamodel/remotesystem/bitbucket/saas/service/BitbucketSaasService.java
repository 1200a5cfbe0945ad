/*
 * Connects one Bitbucket repository, described by a BitbucketSaasConfig, to the review engine. It
 * reads pull requests, manages the webhook that points at this server, and posts build statuses
 * and comments on commits and pull requests. It also merges or closes pull requests when the
 * config asks for it. Every remote call goes through one BitbucketSaasApi client, which is either
 * built from the config credentials or injected. Webhooks are recognised by the server's external
 * URL prefix. Statuses are posted under the name Collaborator, which getPullRequestInfo later uses
 * to tell its own statuses from other builds.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.service;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMPullRequestInfo;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketApiException;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketRepository;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketWebhook;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.BitbucketSaasApi;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.BitbucketSaasConfig;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.BitbucketSaasUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasCommit;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasDiffStat;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasEvent;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasPullRequestComment;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketCommitStatus;
import com.welvitro.ccollab.datamodel.remotesystem.domain.CommitStatus;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileStatus;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemService;
import com.welvitro.ccollab.datamodel.remotesystem.utils.MessageGeneratingUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class BitbucketSaasService extends RemoteSystemService {

  /**
   * Client for every remote call; setApi can replace it after construction.
   */
  private BitbucketSaasApi api;

  public BitbucketSaasService(Engine engine, RemoteSystem remoteSystem) {
    this.engine = engine;
    this.remoteSystem = remoteSystem;
    // The cast throws ClassCastException if the remote system's JSON config is not a
    // BitbucketSaasConfig.
    this.config = (BitbucketSaasConfig) remoteSystem.getJsonConfig();
    // Builds the client from the stored username and API token.
    this.api = BitbucketSaasApi.build(getConfig().getUsername(), this.config.getApiToken());
  }

  public BitbucketSaasService(Engine engine, RemoteSystem remoteSystem, BitbucketSaasApi api) {
    this.engine = engine;
    this.remoteSystem = remoteSystem;
    this.config = (BitbucketSaasConfig) remoteSystem.getJsonConfig();
    // Uses the given client as is instead of building one from the credentials.
    this.api = api;
  }

  public void setApi(BitbucketSaasApi api) {
    this.api = api;
  }

  /**
   * Narrows the inherited config field to the Bitbucket type, for options such as auto-merge,
   * auto-close and the username.
   */
  private BitbucketSaasConfig getConfig() {
    return (BitbucketSaasConfig) config;
  }

  @Override
  public List<BitbucketPullRequest> getPullRequests() throws IOException {
    return api.getPullRequests(config.getRepoName());
  }

  @Override
  public BitbucketPullRequest getPullRequest(int pullRequestNumber) throws IOException {
    return api.getPullRequest(config.getRepoName(), pullRequestNumber);
  }

  @Override
  public List<String> testConnection() {
    // Field validation errors are returned at once, without contacting Bitbucket.
    List<String> errors = config.validateFields();
    if (!errors.isEmpty()) {
      return errors;
    }

    try {
      // If the listing throws nothing, the empty error list is returned.
      api.getRepositories();
    } catch (RemoteSystemIntegrationException e) {
      switch (e.getResponseCode()) {
        // A RemoteSystemIntegrationException carrying code 200 is also treated as success.
        case 200:
          return errors;
        case 401:
          errors.add("Failed to authorize user");
          break;
        default:
          errors.add("Something went wrong");
      }
    } catch (IOException e) {
      errors.add("Network is unreachable");
      log.error(e, e);
    }
    return errors;
  }

  @Override
  public BitbucketWebhook getWebhook() throws IOException {
    List<BitbucketWebhook> webhooks = getWebhooks();

    for (BitbucketWebhook webhook : webhooks) {
      // Matches on the external server URL as a prefix, since createWebhook registers that URL
      // plus a fixed path; returns the first match, or null when none matches.
      if (webhook.getUrl() != null && webhook.getUrl().startsWith(engine.getSystemGlobals().getUrlExternal(false))) {
        return webhook;
      }
    }
    return null;
  }

  @Override
  public void createWebhook() throws IOException {
    try {
      // The repository full name comes from the repository URI here, while listing and deleting
      // use config.getRepoName().
      String repo = new BitbucketSaasUrlConverter(config.getRepoUri()).getRepoFullName();

      // Registers the endpoint at the external URL plus /services/webhooks/bitbucket, for every
      // event that BitbucketSaasEvent.getValues returns.
      api.createWebhook(repo, "Collaborator Webhook", engine.getSystemGlobals().getUrlExternal(false)
              + "/services/webhooks/bitbucket",
              true,
              BitbucketSaasEvent.getValues());
      // Reached only when creation succeeds; any BitbucketApiException goes to the handler, which
      // always throws.
      log.info("Webhook for " + repo + " created successfully");
    } catch (BitbucketApiException e) {
      handleApiWebhooksException(e);
    }
  }

  @Override
  public void deleteWebhook() throws IOException {
    List<BitbucketWebhook> webhooks = getWebhooks();

    // Unlike getWebhook, this deletes every webhook that matches the prefix, not just the first.
    for (BitbucketWebhook webhook : webhooks) {
      if (webhook.getUrl() != null && webhook.getUrl().startsWith(engine.getSystemGlobals().getUrlExternal(false))) {
        api.deleteWebhook(config.getRepoName(), webhook.getUuid());
      }
    }
  }

  public List<BitbucketWebhook> getWebhooks() throws IOException {
    try {
      return api.getWebhooks(config.getRepoName()).getWebhooks();
    } catch (BitbucketApiException e) {
      handleApiWebhooksException(e);
      // handleApiWebhooksException throws on every path; this return only satisfies the compiler.
      return new ArrayList<>();
    }
  }

  private void handleApiWebhooksException(BitbucketApiException e) throws IOException {
    log.error(e, e);
    // 404 is reported as missing permission; every other code rethrows the original exception
    // unchanged.
    switch (e.getResponseCode()) {
      case 404:
        throw new RemoteSystemIntegrationException("User not permitted for this action");
      default:
        throw e;
    }
  }

  @Override
  public void setStatus(Review review, List<? extends RemoteSystemCommit> commits, CommitStatus status,
                        RemoteSystemReviewRelation reviewRelation) {
    try {
      for (RemoteSystemCommit commit : commits) {
        // Skips commits whose URL points at a repository other than the configured one.
        if (!config.getRepoName().equals(new BitbucketSaasUrlConverter(commit.getUrl()).getRepoFullName())) {
          continue;
        }
        // Posts under key and name Collaborator, with the review's web link and the status's
        // Bitbucket state alias.
        api.setStatus(config.getRepoName(), commit.getHash(), status.getDescription(), review.getWebLink(),
                status.getBitbucketAlias(), "Collaborator", "Collaborator");
      }
    } catch (IOException e) {
      // An IOException ends the loop, so commits after the failing one get no status; the error is
      // only logged.
      log.error(e);
    }
  }

  @Override
  public List<? extends RemoteSystemCommit> getCommitsToUpdateStatus(RemoteSystemReviewRelation reviewRelation,
                                                                     Review review, boolean reviewDeleted) throws IOException {
    // The relation's remote id is used as the pull request number.
    int pullRequestId = reviewRelation.getRemoteId();
    List<BitbucketSaasCommit> commits = api.getPullRequestCommits(config.getRepoName(), pullRequestId);
    // A deleted review always marks commits as failed; otherwise the status follows the review
    // phase.
    CommitStatus status = reviewDeleted ? CommitStatus.FAILURE : CommitStatus.byReviewPhase(review.getPhase());

    // Only the final statuses filter commits: those whose getHash12 value is in the set from
    // findCommitsThatAreHeadsForOpenPullRequests are left out. Any other status goes to every pull
    // request commit.
    if (CommitStatus.FAILURE.equals(status) || CommitStatus.SUCCESS.equals(status)) {
      Set<String> commitsToExclude = findCommitsThatAreHeadsForOpenPullRequests(review, pullRequestId, reviewDeleted);
      commits = commits.stream()
              .filter(commit -> !commitsToExclude.contains(commit.getHash12()))
              .collect(Collectors.toList());
    }

    return commits;
  }

  @Override
  public void addCommitComment(RemoteSystemCommit commit, String comment) {
    // Submodule commits get no comment.
    if (commit.isSubmoduleCommit()) {
      return;
    }
    addCommitComment(commit.getHash(), comment);
  }

  @Override
  public void addCommitComment(String commit, String comment) {
    try {
      api.createCommitComment(config.getRepoName(), commit, comment);
    } catch (IOException e) {
      // Failures are logged and not passed to the caller.
      log.error(e);
    }
  }

  @Override
  public void addPullRequestComment(int pullRequestId, String comment) {
    try {
      api.createPullRequestComment(config.getRepoName(), pullRequestId, comment);
    } catch (IOException e) {
      log.error(e);
    }
  }

  @Override
  public void addPullRequestCommentIfNotExist(int pullRequestId, String text) throws IOException {
    // Errors while reading existing comments propagate, but a failure while posting is only logged
    // by addPullRequestComment.
    List<BitbucketSaasPullRequestComment> comments = api.getPullRequestComments(config.getRepoName(), pullRequestId);
    Collections.sort(comments, BitbucketSaasPullRequestComment.BY_CREATED_DATE);
    for (BitbucketSaasPullRequestComment comment : comments) {
      // Posts only if no existing comment's raw content equals the text exactly; any difference in
      // whitespace or case counts as a new comment.
      if (comment.getContent().getRaw().equals(text)) {
        return;
      }
    }
    addPullRequestComment(pullRequestId, text);
  }

  @Override
  public String composePullRequestReopenedComment() {
    // No reopen comment is composed for this system.
    return "";
  }

  @Override
  public String composeCommitLink(String sha) {
    // Links are built from the configured repository URI; for example, sha abc123 gives
    // repoUri/commits/abc123.
    return config.getRepoUri() + "/commits/" + sha;
  }

  @Override
  public String composePullRequestLink(int pullRequestId) {
    return config.getRepoUri() + "/pull-requests/" + pullRequestId;
  }

  @Override
  public void processAutoClose(int pullRequestId) throws IOException {
    BitbucketSaasConfig config = getConfig();
    // Does nothing unless auto-close is enabled.
    if (config.getAutoClose().isClose()) {
      String repoName = config.getRepoName();
      IPullRequestInfo pullRequestInfo = getPullRequestInfo(pullRequestId);
      // checkAutoMergeAndLog runs before the close call, so the pull request is closed only if
      // that call returns normally.
      checkAutoMergeAndLog(pullRequestId, pullRequestInfo, MessageGeneratingUtil.getAutoCloseCommentAndLog(pullRequestInfo,
              pullRequestId, config.getRepoUri(), remoteSystem.getTokenCapitalized()));
      api.closePullRequest(repoName, pullRequestId, null);
      log.info("Pull request #" + pullRequestId + " was closed in Bitbucket repo " + repoName);
    }
  }

  @Override
  public void processAutoMerge(int pullRequestId) throws IOException {
    BitbucketSaasConfig config = getConfig();
    // The repository is fetched before the option check, so one API call is made even when neither
    // merge nor close is enabled. Its full name and URI, not the config values, are used below.
    BitbucketRepository repo = api.getRepository(config.getRepoName());
    String repoName = repo.getFullName();
    String repoURI = repo.getRepoUri();
    if (!config.getAutoMerge().isMerge() && !config.getAutoMerge().isClose()) {
      return;
    }
    // Pull request info is fetched once and reused for both the merge and the close checks, so the
    // close check sees the state from before the merge.
    IPullRequestInfo pullRequestInfo = getPullRequestInfo(pullRequestId);
    if (config.getAutoMerge().isMerge()) {
      checkAutoMergeAndLog(pullRequestId, pullRequestInfo, MessageGeneratingUtil.getAutoMergeCommentAndLog(pullRequestInfo, pullRequestId,
              repoURI, remoteSystem.getTokenCapitalized()));
      try {
        // Whether the source branch is removed comes from the auto-merge config.
        boolean deleteBranch = config.getAutoMerge().deleteBranchNeeded();
        api.mergePullRequest(repoName, pullRequestId, null, deleteBranch);
      } catch (BitbucketApiException e) {
        // A failed merge leaves a comment on the pull request before the exception is rethrown,
        // which also skips the close step.
        this.addPullRequestComment(pullRequestId, "Collaborator failed to auto merge pull request");
        throw e;
      }
      log.info("Pull request #" + pullRequestId + " was merged in Bitbucket repo " + repoName);
    }
    // When both merge and close are enabled, close runs only after a successful merge.
    if (config.getAutoMerge().isClose()) {
      checkAutoMergeAndLog(pullRequestId, pullRequestInfo, MessageGeneratingUtil.getAutoCloseCommentAndLog(pullRequestInfo, pullRequestId,
              repoURI, remoteSystem.getTokenCapitalized()));
      api.closePullRequest(repoName, pullRequestId, null);
      log.info("Pull request #" + pullRequestId + " was closed in Bitbucket repo " + repoName);
    }
  }

  @Override
  public IPullRequestInfo getPullRequestInfoForMerge(int pullRequestId) throws IOException {
    BitbucketSaasConfig config = getConfig();
    // Remote info is loaded only when auto-merge or auto-close is on; otherwise an empty
    // DMPullRequestInfo is returned without API calls.
    if (config.getAutoMerge().isMerge() || config.getAutoMerge().isClose()) {
      return getPullRequestInfo(pullRequestId);
    } else {
      return new DMPullRequestInfo();
    }
  }

  @Override
  public IPullRequestInfo getPullRequestInfoForClose(int pullRequestId) throws IOException {
    // Same rule as for merge, but keyed on auto-close only.
    return getConfig().getAutoClose().isClose() ? getPullRequestInfo(pullRequestId) : new DMPullRequestInfo();
  }

  private IPullRequestInfo getPullRequestInfo(int pullRequestId) throws IOException {
    BitbucketSaasConfig config = getConfig();
    BitbucketPullRequest pullRequest = api.getPullRequest(config.getRepoName(), pullRequestId);
    // An inactive pull request yields a default DMPullRequestInfo and no further API calls.
    if (!pullRequest.isActive()) {
      return new DMPullRequestInfo();
    }

    // Statuses are read for the pull request's head commit.
    List<BitbucketCommitStatus> statuses = api.getStatuses(config.getRepoName(), pullRequest.getHeadHash());

    // Statuses named Collaborator are this service's own; any other counts as a build. For
    // example, Collaborator pending plus CI successful gives other builds true and unfinished
    // false. A failed CI status sets both to true, since unfinished means not successful.
    boolean hasOtherBuilds = statuses.stream()
      .anyMatch(status -> !"Collaborator".equals(status.getName()));
    boolean hasUnfinishedBuilds = statuses.stream()
      .anyMatch(status -> !"Collaborator".equals(status.getName()) && !status.isSuccessful());

    BitbucketSaasDiffStat diffStat = api.getPullRequestDiffStat(config.getRepoName(), pullRequestId);
    // Any file in the diff stat with MERGE_CONFLICT status marks the pull request as conflicting.
    boolean hasConflicts = diffStat.getDiffs().stream()
      .anyMatch(diff -> diff.getStatus().equals(FileStatus.MERGE_CONFLICT));

    return new DMPullRequestInfo(true, hasConflicts, false, hasOtherBuilds, hasUnfinishedBuilds);
  }
}

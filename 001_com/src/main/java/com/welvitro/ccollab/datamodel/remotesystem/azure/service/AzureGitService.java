/*
 * Drives one Azure Git repository for a remote system, with an AzureAPI client, built from the
 * remote system's AzureGitConfig or injected, making every call. It lists and reads pull requests,
 * and manages webhooks that point back at this server's external URL. It installs or removes
 * branch policies that require a status check, and posts pull request statuses and comments. It
 * closes or merges pull requests and updates their source branch refs as the auto-close and
 * auto-merge settings dictate. Webhook and policy methods first read the configured repository to
 * get its project id and uuid, which decide what belongs to this system.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.service;

import com.google.common.base.Joiner;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMPullRequestInfo;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.azure.api.AzureAPI;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitCommentThread;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitRefUpdate;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitRepository;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitStatus;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.policy.AzureGitBranch;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.policy.AzureGitPolicy;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.policy.AzureGitPolicyType;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.webhooks.AzureGitWebHookEventType;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.webhooks.AzureGitWebhook;
import com.welvitro.ccollab.datamodel.remotesystem.azure.git.AzureGitConfig;
import com.welvitro.ccollab.datamodel.remotesystem.azure.git.exception.AzureGitApiException;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUrlUtil;
import com.welvitro.ccollab.datamodel.remotesystem.domain.CommitStatus;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemService;
import com.welvitro.ccollab.datamodel.remotesystem.service.statuscheck.StatusCheckRequiredService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class AzureGitService extends RemoteSystemService implements StatusCheckRequiredService {

  private AzureAPI api;

  /**
   * Builds its own client from the config's repository URI, user and API token. The remote
   * system's JSON config must be an AzureGitConfig, or the cast throws.
   */
  public AzureGitService(Engine engine, RemoteSystem remoteSystem) {
    this.engine = engine;
    this.remoteSystem = remoteSystem;
    this.config = (AzureGitConfig) remoteSystem.getJsonConfig();
    this.api = AzureAPI.build(getConfig().getRepoUri(), getConfig().getUser(), getConfig().getApiToken());
  }

  /**
   * Uses the given client instead of building one from the config.
   */
  public AzureGitService(Engine engine, RemoteSystem remoteSystem, AzureAPI api) {
    this.engine = engine;
    this.remoteSystem = remoteSystem;
    this.config = (AzureGitConfig) remoteSystem.getJsonConfig();
    this.api = api;
  }

  /**
   * Narrows the inherited config field, which both constructors set from the remote system.
   */
  private AzureGitConfig getConfig() {
    return (AzureGitConfig) config;
  }

  @Override
  public List<AzureGitPullRequest> getPullRequests() throws IOException {
    return api.listPullRequests();
  }

  @Override
  public AzureGitPullRequest getPullRequest(int pullRequestId) throws IOException {
    return api.getPullRequest(pullRequestId);
  }

  @Override
  public List<String> testConnection() {
    try {
      api.getRepository();
    } catch (Exception e) {
      return Collections.singletonList("Can't connect to server: " + e.getMessage());
    }
    return new ArrayList<>();
  }

  @Override
  public AzureGitWebhook getWebhook() throws IOException {
    AzureGitRepository repository = api.getRepository();
    List<AzureGitWebhook> webhooks = api.listWebhooks();

    // Returns the first webhook matching the repository's project id, its uuid and this server's
    // callback URL, or null when none matches.
    return webhooks.stream()
                   .filter(webhook -> webhook.belongsToRemoteSystem(repository.getProjectId(),
                                                                    repository.getUuid(),
                                                                    azureGitUrlExternal(engine)))
                   .findFirst()
                   .orElse(null);
  }

  @Override
  public void createWebhook() throws IOException {
    try {
      AzureGitRepository repository = api.getRepository();
      // One webhook is created for each event type supported for the repository URI, and ones
      // created before a failure stay in place.
      for (AzureGitWebHookEventType eventType : AzureGitUrlUtil.supportedWebhookType(config.getRepoUri())) {
        api.createWebhook(new AzureGitWebhook(eventType, repository.getProjectId(), repository.getUuid(), azureGitUrlExternal(engine)));
      }
    } catch (AzureGitApiException e) {
      handleApiWebhooksException(e);
    }
  }

  private void handleApiWebhooksException(AzureGitApiException e) throws IOException {
    log.error(e, e);
    // A 404 is rethrown as a permission error that keeps code 404, and any other API error is
    // rethrown unchanged.
    switch (e.getResponseCode()) {
      case HttpURLConnection.HTTP_NOT_FOUND:
        throw new RemoteSystemIntegrationException("User not permitted for this action", HttpURLConnection.HTTP_NOT_FOUND);
      default:
        throw e;
    }
  }


  @Override
  public void deleteWebhook() throws IOException {
    AzureGitRepository repository = api.getRepository();
    String azureUrlExternal = azureGitUrlExternal(engine);
    String projectId = repository.getProjectId();

    // Selection uses toBeDeleted rather than the match in getWebhook, with the same project id,
    // uuid and callback URL.
    List<AzureGitWebhook> webhooks = api.listWebhooks().stream()
                                        .filter((webhook) -> webhook.toBeDeleted(projectId,
                                                                                 repository.getUuid(), azureUrlExternal))
                                        .collect(Collectors.toList());
    for (AzureGitWebhook webhook : webhooks) {
      api.deleteWebhook(webhook.getId());
    }
  }

  private String azureGitUrlExternal(Engine engine) {
    // Example: an external URL X yields X/services/webhooks/azure/git, which getWebhook,
    // createWebhook and deleteWebhook use to recognise this server's webhooks.
    return engine.getSystemGlobals().getUrlExternal(false) + "/services/webhooks/azure/git";
  }


  @Override
  public void enableRequiredStatusCheck(Collection<String> configBranches) throws IOException {
    // Policies for every branch with a name are removed first, so the new policy replaces them.
    // This happens before the policy type lookup, so a missing type leaves the branches with no
    // policy.
    disableRequiredStatusCheck(Collections.singletonList("*"));
    Collection<String> branches = getBranchNames(configBranches);
    // The type is looked up even when no branch matches, so a missing status-check type throws in
    // that case too.
    AzureGitPolicyType policyType = getPolicyType();
    AzureGitRepository repo = api.getRepository();
    // With no matching branch nothing is created, which leaves the branches unrestricted after the
    // removal above.
    if (CollectionUtils.isNotEmpty(branches)) {
      AzureGitPolicy policy = new AzureGitPolicy(policyType.getId(), branches, repo.getUuid());
      log.info("Restrictions will be created for next branches:" + policy.getBranchNameList() + "; " +
               "to updating them will require creating a pull request and approving the review.");
      api.createPolicy(policy);
    }
  }

  private Collection<String> getBranchNames(Collection<String> branchNames) throws IOException {
    List<AzureGitBranch> branches = api.listBranches();
    // "*" keeps every branch with a non-null name; otherwise a branch is kept when its
    // branchName() is in the list, and the result holds getName() values. Example: ["main"] keeps
    // the branch whose branchName() is "main".
    return branches.stream()
                   .filter(branch -> (branch.getName() != null && branchNames.contains("*")) || branchNames.contains(branch.branchName()))
                   .map(AzureGitBranch::getName)
                   .collect(Collectors.toList());
  }

  private AzureGitPolicyType getPolicyType() throws IOException {
    List<AzureGitPolicyType> types = api.listPolicyTypes();
    // The first type reporting checksStatus is used, and when there is none a
    // RemoteSystemIntegrationException is thrown.
    return types.stream()
                .filter(AzureGitPolicyType::checksStatus)
                .findFirst()
                .orElseThrow(() -> new RemoteSystemIntegrationException(
                  "Policy type checking status before merge request was not found. Status check will not be created"));
  }

  @Override
  public void disableRequiredStatusCheck(Collection<String> configBranches) throws IOException {
    AzureGitRepository repository = api.getRepository();
    Collection<String> branches = getBranchNames(configBranches);
    List<AzureGitPolicy> policies = api.listPolicies();
    // A policy is deleted when toBeDeleted accepts the repository uuid and the resolved branch
    // names. The policies are collected first so the log line can list their branches before any
    // deletion.
    List<AzureGitPolicy> policiesToDelete =
      policies.stream()
              .filter(p -> p.toBeDeleted(repository.getUuid(), branches))
              .collect(Collectors.toList());
    List<String> idsToDelete =
      policiesToDelete.stream().map(AzureGitPolicy::getId).collect(Collectors.toList());
    if (!idsToDelete.isEmpty()) {
      log.info("Collaborator restriction policies will be deleted for next branches: "
               + Joiner.on(", ").join(policiesToDelete.stream()
                                                      .map(AzureGitPolicy::getBranchNameList).collect(Collectors.toList())));
    }
    for (String id : idsToDelete) {
      api.deletePolicy(id);
    }
  }

  @Override
  public void setStatus(Review review, List<? extends RemoteSystemCommit> commits,
                        CommitStatus commitStatus, RemoteSystemReviewRelation reviewRelation) {
    // The status is built from the review outcome and the review's web link and is posted to the
    // pull request whose id is the relation's remote id.
    AzureGitStatus status = new AzureGitStatus(commitStatus, review.getWebLink());
    status.setIterationId(1);
    int pullRequestId = reviewRelation.getRemoteId();
    try {
      api.createPrStatus(status, pullRequestId);
    } catch (IOException e) {
      // Failures are logged and not thrown, so the caller carries on.
      log.error("Cannot set status for pull request " + pullRequestId + " for AzureGit repo " + config.getRepoURI(), e);
    }
  }

  @Override
  public List<? extends RemoteSystemCommit> getCommitsToUpdateStatus(RemoteSystemReviewRelation reviewRelation, Review review, boolean reviewDeleted) throws IOException {
    return Collections.emptyList();
  }

  @Override
  public void addCommitComment(String commit, String text) {
  }

  @Override
  public void addCommitComment(RemoteSystemCommit commit, String text) {

  }

  @Override
  public void addPullRequestComment(int pullRequestId, String text) {
    try {
      api.createPrComment(pullRequestId, text);
    } catch (IOException e) {
      // A RemoteSystemIntegrationException with response code 404 is dropped silently and other
      // failures are logged; none is thrown.
      if (!(e instanceof RemoteSystemIntegrationException) || ((RemoteSystemIntegrationException) e).getResponseCode() != 404) {
        log.error("Can't create PR comment", e);
      }
    }
  }

  @Override
  public void addPullRequestCommentIfNotExist(int pullRequestId, String text) throws IOException {
    List<AzureGitCommentThread> threads = api.listPullRequestComments(pullRequestId);
    // Posts only when no comment in any thread has content exactly equal to text. Text must not be
    // null, because equals is called on it.
    if (threads.stream().noneMatch(thread -> thread.getComments().stream().anyMatch(comment -> text.equals(comment.getContent())))) {
      addPullRequestComment(pullRequestId, text);
    }
  }

  @Override
  public String composePullRequestReopenedComment() {
    return "Corresponding pull request was reopened";
  }

  @Override
  public String composeCommitLink(String sha) {
    // Example: repository URI R and sha abc give R/commit/abc.
    return config.getRepoUri() + "/commit/" + sha;
  }

  @Override
  public String composePullRequestLink(int pullRequestId) {
    // Example: repository URI R and id 7 give R/pullRequest/7.
    return config.getRepoUri() + "/pullRequest/" + pullRequestId;
  }

  /**
   * Closes the pull request and, if configured, deletes its source branch.
   * <p>
   * The branch is deleted by updating its ref from the last merge source commit to the all-zero object id.
   */
  @Override
  public void processAutoClose(int pullRequestId) throws IOException {
    AzureGitConfig config = getConfig();
    if (config.getAutoClose().isClose()) {
      // The pull request is read before closing, so the branch name and last merge source commit
      // come from its state before the close.
      AzureGitPullRequest pullRequest = api.getPullRequest(pullRequestId);
      String branchName = pullRequest.fullSourceBranchName();

      api.closePullRequest(pullRequestId, false);
      // The ref update is sent only when the auto-close setting asks for it. It moves the branch
      // from the last merge source commit hash to the fixed constant.
      if (config.getAutoClose().deleteBranchNeeded()) {
        api.updateBranch(new AzureGitRefUpdate(branchName, pullRequest.getLastMergeSourceCommit().getHash(),
                                               "0000000000000000000000000000000000000000"));
      }
    }
  }

  @Override
  public void processAutoMerge(int pullRequestId) throws IOException {
    AzureGitConfig config = getConfig();
    // Merge and close are separate settings, and both may run in that order. The same
    // delete-branch flag goes to the merge, to the close and to the ref-update check.
    boolean closeWorkItem = config.getAutoCompleteWorkItems();
    boolean deleteSourceBranch = config.getAutoMerge().deleteBranchNeeded();

    if (config.getAutoMerge().isMerge()) {
      api.mergePullRequest(pullRequestId, deleteSourceBranch, closeWorkItem);
    }
    if (config.getAutoMerge().isClose()) {
      api.closePullRequest(pullRequestId, deleteSourceBranch);
      if (config.getAutoMerge().deleteBranchNeeded()) {
        // Here the pull request is read after closing, so the branch name and commit come from its
        // state after the close call.
        AzureGitPullRequest pullRequest = api.getPullRequest(pullRequestId);
        String branchName = pullRequest.fullSourceBranchName();
        api.updateBranch(new AzureGitRefUpdate(branchName, pullRequest.getLastMergeSourceCommit().getHash(),
                                               "0000000000000000000000000000000000000000"));
      }
    }
  }

  @Override
  public IPullRequestInfo getPullRequestInfoForMerge(int pullRequestId) throws IOException {
    // An empty info is returned when neither merge nor close is configured or the pull request is
    // already closed. Otherwise the first flag is true and the second reports conflicts.
    if (!getConfig().getAutoMerge().isMerge() && !getConfig().getAutoMerge().isClose()) {
      return new DMPullRequestInfo();
    }

    AzureGitPullRequest pullRequest = api.getPullRequest(pullRequestId);

    if (pullRequest.isClosed()) {
      return new DMPullRequestInfo();
    }

    return new DMPullRequestInfo(true, pullRequest.hasConflicts(), false, false, false);
  }

  @Override
  public IPullRequestInfo getPullRequestInfoForClose(int pullRequestId) throws IOException {
    if (getConfig().getAutoClose().isClose()) {
      AzureGitPullRequest pullRequest = api.getPullRequest(pullRequestId);
      if (pullRequest.isClosed()) {
        return new DMPullRequestInfo();
      }
      // Statuses flagged as collaborator ones are dropped, the latest status for each id is kept,
      // and the "Collaborator" key is removed as well. The fourth flag is true when any other
      // status remains.
      List<AzureGitStatus> allStatuses = api.listStatuses(pullRequestId)
                                            .stream()
                                            .filter(status -> !status.isCollaborator())
                                            .collect(Collectors.toList());
      Map<String, AzureGitStatus> stats = getLastUnique(allStatuses);
      stats.remove("Collaborator");
      return new DMPullRequestInfo(true, false, false, !stats.values().isEmpty(), false);
    }
    return new DMPullRequestInfo();
  }

  private Map<String, AzureGitStatus> getLastUnique(List<AzureGitStatus> statuses) {
    // Reverses the caller's list in place. Because the merge function keeps the first value seen,
    // each id then maps to its last status in the original order. Example: ids A, B, A map A to
    // the second A status.
    Collections.reverse(statuses);
    return statuses.stream().collect(Collectors.toMap(AzureGitStatus::getId, Function.identity(), (existing, replacement) -> existing));
  }

  @Override
  public String newLine() {
    return "\n";
  }
}

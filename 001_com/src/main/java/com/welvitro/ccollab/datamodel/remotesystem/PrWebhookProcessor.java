/*
 * Turns webhook JSON from a remote code-hosting system into reviews and keeps them in step with
 * that system. A push or a newly opened pull request creates a review with one changelist per
 * commit. Later pull request updates add the new commits and invalidate the ones that were
 * dropped. Close and reopen events comment on or reopen the linked review, and remote comments are
 * copied into review conversations. Subclasses supply payload parsing and remote lookups through
 * abstract and overridable hooks, while this shared flow uses the inherited engine, remoteSystem,
 * config and remoteSystemService. Each public process method catches everything and only logs it,
 * and the two create paths clear the review's under-construction cache entry in finally.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Conversation;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.WorkflowException;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.remotesystem.domain.BranchDirection;
import com.welvitro.ccollab.datamodel.remotesystem.domain.CommitStatus;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileContent;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileInfo;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemComment;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommentPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequestPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPushPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUser;
import com.welvitro.ccollab.datamodel.remotesystem.rsLog.RemoteSystemApiLog;
import com.welvitro.ccollab.datamodel.remotesystem.rsLog.RemoteSystemLog;
import com.welvitro.ccollab.datamodel.remotesystem.rsLog.RsLogFactory;
import com.welvitro.ccollab.datamodel.remotesystem.service.CodeownersService;
import com.welvitro.ccollab.datamodel.remotesystem.service.GitHistoryHelper;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemApiService;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemService;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteUserMappingService;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteUserMappingServiceImpl;
import com.welvitro.ccollab.datamodel.remotesystem.utils.MessageGeneratingUtil;
import com.welvitro.ccollab.datamodel.remotesystem.utils.RemoteSystemUtil;
import com.welvitro.logging.LogLevel;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.Separator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract base shared by the concrete webhook processors. The inherited config, engine and
 * remoteSystem must be set before any process method runs, because almost every step reads them.
 */
public abstract class PrWebhookProcessor extends PullRequestRemoteSystemProcessor {

  public static final Log log = LogFactory.getLog(PrWebhookProcessor.class);

  protected static final String SUBMODULE_MODE = "160000";
  protected static final String SUBMODULE_ATTRIBUTE = "-Subproject commit";
  public static final String UNDEFINED_COMMIT = "0000000000000000000000000000000000000000";
  protected static final String SUBMODULE_COMMITS_UNAVAILABLE_MESSAGE = "Submodule commits are unavailable, cannot process them";
  /**
   * Posted on the pull request when its creator has no user mapping and the review falls back to
   * the system administrator. Its "Collaborator" prefix makes checkCollaboratorComment skip it if
   * it is echoed back.
   */
  private static final String UNKNOWN_PR_CREATOR_MESSAGE = "Collaborator cannot find remote user mapping for pull request creator, " +
      "review created by system administrator";

  /**
   * Protected so subclasses can call the remote API; it is injected through setApiService.
   */
  protected RemoteSystemApiService apiService;

  /**
   * Replaces the inherited service that posts commit comments, pull request comments and commit
   * statuses on the remote side.
   */
  public void setRemoteSystemService(RemoteSystemService remoteSystemService) {
    this.remoteSystemService = remoteSystemService;
  }

  public void setApiService(RemoteSystemApiService apiService) {
    this.apiService = apiService;
  }

  /**
   * Processes push event from specified remote system and repository
   * @param json push webhook json
   */
  public void processPush(String json) {

    // Each event gets its own log object, and the global logging switch decides whether it records
    // anything.
    RemoteSystemLog rsLog = RsLogFactory.pushLog(engine.getSystemGlobals().getRemoteSystemLoggingEnabled());
    // Stays 0 until a review exists, so an early exit makes the finally block invalidate key 0
    // rather than a real review id.
    int reviewId = 0;
    try {
      RemoteSystemPushPayload payload = getPushPayload(json);
      RemoteSystemRepository repo = payload.getRepository();
      String branch = payload.getBranch();
      // A payload without a branch creates no review and is not logged as a failure.
      if (branch == null) {
        return;
      }
      // Both branch checks throw RemoteSystemIntegrationException at INFO level. The first catch
      // block logs it, so an untracked or ignored branch is skipped quietly instead of counting as
      // a failure.
      checkBranchTracked(branch, getDefaultBranch(payload));
      checkBranchIgnored(branch);
      rsLog.pushEvent(branch, repo.getFullName());

      List<? extends RemoteSystemCommit> commits = getCommits(payload);
      if (commits.isEmpty()) {
        rsLog.noCommitsFound();
        return;
      }
      // After sorting, the list runs oldest to newest. commits.get(0) is the oldest commit, whose
      // parent is the base of the push, and the last element is the newest; setReviewers relies on
      // this order.
      commits = GitHistoryHelper.sortAsGitLogReversed(commits);
      checkNotEmptyPush(commits, branch, payload);
      // Stops the push when its newest commit message starts with the subclass's merge message.
      // Pull request merges are therefore not turned into a second, push-based review.
      checkMergeOfPullRequest(commits);
      logCommitsFound(rsLog, commits);

      // Groups are synchronised before any user mapping, so the assignments made below can see
      // current group data.
      RemoteSystemLifecycleManager.syncGroups(remoteSystem);
      RemoteUserMappingService mappingService = new RemoteUserMappingServiceImpl(engine);
      // The pusher is mapped from the payload username and falls back to the administrator. The
      // fallback is detected below through isSystemAdministrator.
      User pushSender = mappingService.getUserOrAdmin(
          Collections.singletonList(payload.getUsername()), remoteSystem);

      // createReview saves the review and puts its id in the under-construction cache. The finally
      // block removes the entry whether processing succeeds or fails.
      Review review = createReview(pushSender, branch, payload.getHeadHash(), commitsToLinks(commits));
      reviewId = review.getId();
      String comment = composeReviewCreatedCommentForCommit(review);
      rsLog.infoReview(reviewId);

      // File information for every commit is loaded before any changelist is built, so a remote
      // failure here leaves only the empty review. A null source branch marks this as a push
      // rather than a pull request.
      Multimap<RemoteSystemCommit, FileInfo> fileInfos = getFileInfos(commits, null, rsLog);
      // Names of files touched by non-merge commits only. processCommit uses this set to limit
      // which files of a merge commit are imported.
      Set<String> fileNames = toFileNames(fileInfos);
      // Reviewers come from the owners file for the diff between the oldest commit's parent and
      // the newest commit. Push payloads carry no reviewer list, so an empty one is passed.
      setReviewers(review, payload.getUsername(), payload.getBranch(), Iterables.getLast(commits).getHash(),
          commits.get(0).getParentHash(), Collections.emptyList());
      for (RemoteSystemCommit commit : commits) {
        try {
          User commitAuthor = mappingService.getUserOrAdmin(commit.getAuthorAliases(), remoteSystem);
          processCommit(review, commitAuthor, commit, repo, fileInfos.get(commit), fileNames);
        } catch (IOException e) {
          review.delete();
          throw e;
        }
        // Each imported commit gets a remote comment linking to the review. When the pusher was
        // unmapped, a second comment explains that the administrator became the author.
        remoteSystemService.addCommitComment(commit, comment);
        if (pushSender.isSystemAdministrator()) {
          remoteSystemService.addCommitComment(commit,
              "Collaborator cannot find remote user mapping for user that pushed commits, review created by system administrator");
        }
      }
      // This move to the next phase is optional. It depends on a global setting and workflow
      // failures are only logged.
      moveReviewToAnnotating(review, pushSender);
      rsLog.successfullyProcessed();
      logCacheStats(rsLog);
    } catch (RemoteSystemIntegrationException e) {
      e.getLogLevel().log(log, e.getMessage());
    } catch (Exception e) {
      rsLog.fail(e);
      log.error(e.getMessage(), e);
    } finally {
      // Runs on success, on early return and on failure, so no review id is left marked as under
      // construction.
      Engine.getRemoteSystemReviewsUnderConstructionCache().invalidate(reviewId);
    }
  }

  /**
   * Processes Pull Request creation event from specified remote system and repository
   * @param json PR create webhook json
   */
  public void processPullRequestCreate(String json) {

    // Same structure as processPush, but the review is keyed to a pull request and only the
    // destination branch has to be tracked.
    RemoteSystemLog rsLog = RsLogFactory.pullRequestCreateLog(engine.getSystemGlobals().getRemoteSystemLoggingEnabled());
    int reviewId = 0;
    try {
      RemoteSystemPullRequestPayload payload = getPullRequestPayload(json);
      RemoteSystemRepository repo = payload.getRepository();
      RemoteSystemPullRequest pullRequest = initPullRequest(payload);
      rsLog.pullRequestEvent(pullRequest.getSourceBranch(), pullRequest.getDestinationBranch(), repo.getFullName(),
              pullRequest.getHumanReadableId());
      // A pull request that already has a review in a non-failed phase goes to the
      // processPullRequestCreateReviewExist hook, which does nothing in the base class. A missing
      // review or one in a failed phase lets a new review be created.
      if(checkReviewExistsOrFailed(pullRequest)){
        processPullRequestCreateReviewExist(json);
        return;
      }
      // Only the destination branch is checked. The branch-ignore list applies to pushes alone.
      checkBranchTracked(pullRequest.getDestinationBranch(), getDefaultBranch(payload));

      RemoteUserMappingService mappingService = new RemoteUserMappingServiceImpl(engine);
      User prCreator = mappingService.getUserOrAdmin(
          Collections.singletonList(payload.getUsername()), remoteSystem);
      RemoteSystemLifecycleManager.syncGroups(remoteSystem);
      int pullRequestId = pullRequest.getId();
      // Commits are fetched by the pull request's internal id. Review lookups and remote comments
      // use getHumanReadableId instead.
      List<? extends RemoteSystemCommit> commits = getPullRequestCommits(repo.getFullName(), pullRequestId);
      // With the base check an empty list throws here at INFO level. The empty-review branch below
      // is reached only when a subclass override lets an empty list through.
      checkNotEmptyPR(commits, pullRequestId, rsLog);
      logCommitsFound(rsLog, commits);

      Review review = createReviewPR(prCreator, pullRequest);
      reviewId = review.getId();
      rsLog.infoReview(reviewId);
      if (commits.isEmpty()) {
        // Leaves the subclass's empty-review marker comment. processPullRequestUpdate removes it
        // once commits arrive.
        addEmptyReviewComment(review, prCreator);
      } else {
        commits = GitHistoryHelper.sortAsGitLogReversed(commits);
        // Merge commits are processed after sorting and before file loading, the same order
        // syncReviewWithPullRequest uses.
        RemoteSystemUtil.processMergeCommits(commits);
        Multimap<RemoteSystemCommit, FileInfo> fileInfos = getFileInfos(commits, pullRequest.getSourceBranch(), rsLog);
        Set<String> fileNames = toFileNames(fileInfos);

        // Unlike pushes, the pull request's own reviewers are offered to setReviewers and are
        // added when config.isAssignReviewers is on.
        setReviewers(review, payload.getUsername(), pullRequest.getDestinationBranch(), Iterables.getLast(commits).getHash(),
            commits.get(0).getParentHash(), pullRequest.getReviewers());
        for (RemoteSystemCommit commit : commits) {
          User commitAuthor = mappingService.getUserOrAdmin(commit.getAuthorAliases(), remoteSystem);
          try {
            processCommit(review, commitAuthor, commit, repo, fileInfos.get(commit), fileNames);
            log.info("added commit " + commit.getHash11() + " to " + review);
          } catch (Exception e) {
            review.delete();
            throw e;
          }
        }
      }

      // createReviewPR saved the relation for this review, so get(0) finds it. An empty result
      // would throw and end in the generic handler after the review is fully built.
      RemoteSystemReviewRelation reviewRelation = engine
          .remoteSystemReviewRelationFind(0, reviewId, null, remoteSystem.getId(), null, null, null)
          .get(0);
      // Commit statuses on the remote side follow the review phase. In the empty-review case the
      // list is empty.
      remoteSystemService.setStatus(review, commits, CommitStatus.byReviewPhase(review.getPhase()), reviewRelation);
      remoteSystemService.addPullRequestComment(pullRequest.getHumanReadableId(),
          composeReviewCreatedCommentForPullRequest(review));
      // An unmapped creator is pointed out on the pull request, because the review was created
      // under the administrator.
      if (prCreator.isSystemAdministrator()) {
        remoteSystemService.addPullRequestComment(pullRequest.getHumanReadableId(), UNKNOWN_PR_CREATOR_MESSAGE);
      }
      moveReviewToAnnotating(review, prCreator);
      rsLog.successfullyProcessed();
      logCacheStats(rsLog);
    } catch (RemoteSystemIntegrationException e) {
      e.getLogLevel().log(log, e.getMessage());
    } catch (Exception e) {
      rsLog.fail(e);
      log.error(e.getMessage(), e);
    } finally {
      Engine.getRemoteSystemReviewsUnderConstructionCache().invalidate(reviewId);
    }
  }

  /**
   * Logs ordinary commits and submodule commits separately, with a count and the list's toString
   * for each. Submodule commits are grouped by getSubmoduleRepo so each submodule repository gets
   * its own entry.
   */
  private void logCommitsFound(RemoteSystemLog rsLog, List<? extends RemoteSystemCommit> rsCommits) {
    List<? extends RemoteSystemCommit> commits = rsCommits
            .stream()
            .filter(c -> !c.isSubmoduleCommit())
            .collect(Collectors.toList());
    rsLog.commitsFound(commits.size(), commits.toString());

    // Collectors.groupingBy rejects null keys, so every submodule commit must report a non-null
    // submodule repository.
    Map<String, ? extends List<? extends RemoteSystemCommit>> submoduleCommitsByRepo = rsCommits
            .stream()
            .filter(RemoteSystemCommit::isSubmoduleCommit)
            .collect(Collectors.groupingBy(RemoteSystemCommit::getSubmoduleRepo, Collectors.toList()));

    for (Map.Entry<String, ? extends List<? extends RemoteSystemCommit>> entry : submoduleCommitsByRepo.entrySet()) {
      List<? extends RemoteSystemCommit> comits = entry.getValue();
      String repo = entry.getKey();
      rsLog.submoduleCommitsFound(comits.size(), comits.toString(), repo);
    }
  }

  /**
   * Returns true only when a review is found and its phase is not a failed one. A missing review
   * arrives as an exception and, like a failed phase, yields false.
   */
  private boolean checkReviewExistsOrFailed(RemoteSystemPullRequest pullRequest){
    try{
      Review review = findReviewForPullRequest(pullRequest.getHumanReadableId(), pullRequest.getSourceBranch());
      if(!review.getPhase().isFail()){
        return true;
      }
    }catch (RemoteSystemIntegrationException e){
      // review does not exist
    }
    return false;
  }


  /**
   * Processes Pull Request update event from specified remote system and repository
   * @param json PR update webhook json
   */
  public void processPullRequestUpdate(String json) {
    // Needs an existing review and creates none. A missing review ends in the
    // RemoteSystemIntegrationException handler.
    RemoteSystemLog rsLog = RsLogFactory.pullRequestUpdateLog(engine.getSystemGlobals().getRemoteSystemLoggingEnabled());
    try {
      RemoteSystemPullRequestPayload payload = getPullRequestPayload(json);
      RemoteSystemRepository repo = payload.getRepository();
      RemoteSystemPullRequest pullRequest = initPullRequest(payload);
      int pullRequestId = pullRequest.getHumanReadableId();
      rsLog.pullRequestEvent(pullRequest.getSourceBranch(), pullRequest.getDestinationBranch(), repo.getFullName(),
          pullRequestId);
      Review review = findReviewForPullRequest(pullRequestId, pullRequest.getSourceBranch());
      // Build statuses are refreshed for the new head before reopen checks, so they are updated
      // even when the reopen check throws below.
      updateBuildStatuses(pullRequest.getHeadHash(), review);
      rsLog.infoReview(review.getId());

      // Throws when the review is rejected or cancelled, or when it is terminal and reopening on
      // pull request updates is disabled. Either case skips the sync.
      reopenReviewIfNeeded(review, pullRequestId, ReviewReopenTrigger.PR_UPDATE);
      syncReviewWithPullRequest(repo, pullRequest, review, payload.getUsername(), rsLog);
      // Runs after every successful sync, even one that added no commits. The marker comment is
      // therefore gone after any update event.
      removeEmptyReviewComment(review);
      rsLog.successfullyProcessed();

      logCacheStats(rsLog);
    } catch (RemoteSystemIntegrationException e) {
      e.getLogLevel().log(log, e.getMessage());
    } catch (Exception e) {
      rsLog.fail(e);
      log.error(e.getMessage(), e);
    }
  }

  /**
   * Adds commits that are in the pull request but not yet in the review, and marks review changelists
   * that are no longer in the pull request as invalid
   * @return commits added to the review
   */
  private Collection<? extends RemoteSystemCommit> syncReviewWithPullRequest(RemoteSystemRepository repo,
                                                                         RemoteSystemPullRequest pullRequest,
                                                                         Review review, String authorName, RemoteSystemLog rsLog)
      throws IOException, ExecutionException {
    // Returns the commits newly added to the review. The empty list returned when nothing is new
    // still counts as a completed sync.
    rsLog.reviewUpdated(pullRequest.getHumanReadableId(), review.getId(), repo.getFullName());

    RemoteSystemLifecycleManager.syncGroups(remoteSystem);
    // Fetches by config.getRepoName rather than repo.getFullName, unlike the create path.
    List<? extends RemoteSystemCommit> commits = getPullRequestCommits(config.getRepoName(),
        pullRequest.getId());
    commits = GitHistoryHelper.sortAsGitLogReversed(commits);

    // Pull request commits are compared by getHash29. getScmIdentifierClean is matched against the
    // same 29-character form here and in processCommitCommentCreate.
    List<String> pullRequestCommitHashes = commits.stream()
        .map(RemoteSystemCommit::getHash29)
        .collect(Collectors.toList());
    Scm scm = getScm(repo);
    Set<String> reviewCommits = new HashSet<>();
    List<Changelist> invalidChangelists = new ArrayList<>();
    for(Changelist changelist : review.getChangelists(true, false)) {
      String scmIdentifier = changelist.getScmIdentifierClean();
      // Changelists with no identifier or from a different Scm are neither kept nor invalidated,
      // so files uploaded by other means survive the sync.
      if (StringUtils.isEmpty(scmIdentifier) || !Objects.equals(changelist.getScm(), scm)) {
        continue;
      }
      // Example: the pull request has A, B, C and the review has A, B, D. Then reviewCommits is
      // {A, B}, D becomes invalid and only C is imported.
      if (pullRequestCommitHashes.contains(scmIdentifier)) {
        reviewCommits.add(scmIdentifier);
      }else{
        invalidChangelists.add(changelist);
      }
    }
    commits = commits.stream()
        .filter(commit -> !reviewCommits.contains(commit.getHash29()))
        .collect(Collectors.toList());
    // With nothing new, dropped changelists are still invalidated. Commit statuses and the
    // relation's stored state are left untouched in this case.
    if (commits.isEmpty()) {
      rsLog.noCommitsFound();
      markChangelistsInvalid(invalidChangelists, review);
      return commits;
    }
    RemoteSystemUtil.processMergeCommits(commits);
    logCommitsFound(rsLog,commits);

    Multimap<RemoteSystemCommit, FileInfo> fileInfos = getFileInfos(commits, pullRequest.getSourceBranch(), rsLog);
    Set<String> fileNames = toFileNames(fileInfos);
    // Adding the review's current file paths lets a new merge commit import files that only
    // earlier review commits touched.
    fileNames.addAll(getReviewFileNames(review));

    RemoteUserMappingService mappingService = new RemoteUserMappingServiceImpl(engine);
    for (RemoteSystemCommit commit : commits) {
      User commitAuthor = mappingService.getUserOrAdmin(commit.getAuthorAliases(), remoteSystem);
      processCommit(review, commitAuthor, commit, repo, fileInfos.get(commit), fileNames);
      log.info("added commit " + commit.getHash11() + " to " + review);
    }
    // Only the owners-file reviewers are recomputed here. An empty list is passed, so the pull
    // request's reviewer list is not applied again on updates.
    setReviewers(review, authorName, pullRequest.getDestinationBranch(), Iterables.getLast(commits).getHash(),
        commits.get(0).getParentHash(), Collections.emptyList());

    // Invalidation runs after the new commits are in, so the review is never left without the pull
    // request's latest content.
    markChangelistsInvalid(invalidChangelists, review);

    RemoteSystemReviewRelation reviewRelation = engine
        .remoteSystemReviewRelationFind(0, review.getId(), null, remoteSystem.getId(), null, null, null)
        .get(0);
    remoteSystemService.setStatus(review, commits, CommitStatus.byReviewPhase(review.getPhase()), reviewRelation);
    // Records the pull request's current readable state and check time on its relation.
    updateRemoteSystemItem(pullRequest);
    return commits;
  }

  /**
   * Marks the changelists invalid through the workflow, then passes their identifiers to
   * setStatusCancelled. substring(0,11) requires each identifier to have at least 11 characters.
   */
  private void markChangelistsInvalid(List<Changelist> invalidChangelists, Review review) {
    Workflow.markChangelistsInvalid(invalidChangelists, review);
    List<String> hashes = new ArrayList<>(invalidChangelists.size());
    for (Changelist changelist : invalidChangelists) {
      String scmIdentifier = changelist.getScmIdentifierClean();
      hashes.add(scmIdentifier);
      log.info("removed commit " + scmIdentifier.substring(0,11) + " from " + review);
    }
    setStatusCancelled(review, hashes);
  }

  /**
   * Subclass hook for cancelling remote commit statuses of removed commits. It does nothing in the
   * base class.
   */
  protected void setStatusCancelled(Review review, Collection<String> commits) {}

  /**
   * Processes Pull Request close event from specified remote system and repository
   * @param json Pull Request close webhook json
   */
  public void processPullRequestClose(String json) {
    // Stores the relation's new state before looking up the review, so the state is saved even
    // when no review exists or its phase forbids updates.
    try {
      RemoteSystemPullRequestPayload payload = getPullRequestPayload(json);
      RemoteSystemPullRequest pullRequest = initPullRequest(payload);
      updateRemoteSystemItem(pullRequest);

      Review review = findReviewForPullRequest(pullRequest.getHumanReadableId(), pullRequest.getSourceBranch());
      checkReviewPhase(review);
      String action = pullRequest.getAction().toLowerCase();
      String closedBy = pullRequest.closedBy();
      String reason = pullRequest.getReason();
      // Example: with action "CLOSED", closedBy "dev1" and reason "Superseded.", the text is "Pull
      // request was closed by dev1. Superseded.". With both empty it is just "Pull request was
      // closed.".
      String comment = "Pull request was " + action + (StringUtils.isEmpty(closedBy) ? "." : (" by " + closedBy + "."))
          + (StringUtils.isEmpty(reason) ? "" : ( " " + reason));

      User author = new RemoteUserMappingServiceImpl(engine).getUserOrAdmin(
          Collections.singletonList(payload.getUsername()), remoteSystem);
      // Posted as a review-level remote comment. addCommentToReview silently drops it when the
      // author may not comment.
      addCommentToReview(review, author, null, OverallLocator.INSTANCE, comment);
    } catch (RemoteSystemIntegrationException e) {
      e.getLogLevel().log(log, e.getMessage());
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }

  /**
   * Processes "pull_request" "reopen" webhook event
   * event from specified remote system and repository
   */
  public void processPullRequestReopen(String json) {
    // Reopening with no linked review, or with a rejected or cancelled one, is handled as a new
    // pull request, so processPullRequestCreate runs again.
    try {
      RemoteSystemPullRequestPayload payload = getPullRequestPayload(json);
      RemoteSystemPullRequest pullRequest = initPullRequest(payload);
      User author = new RemoteUserMappingServiceImpl(engine).getUserOrAdmin(
          Collections.singletonList(payload.getUsername()), remoteSystem);
      List<RemoteSystemReviewRelation> relations = engine.remoteSystemReviewRelationFind
          (1, null, pullRequest.getHumanReadableId(), remoteSystem.getId(), pullRequest.getSourceBranch(), null, null);

      if (relations.isEmpty()) {
        processPullRequestCreate(json);
        return;
      }
      Review review = relations.get(0).getReview();
      Phase phase = review.getPhase();
      String comment = "";
      // Completed reviews are reopened as the system user. Planning, annotating and inspecting
      // reviews are only commented on. Both cases call the syncReviewWithReopenedPR hook.
      if (Phase.REJECTED.equals(phase) || Phase.CANCELLED.equals(phase)) {
        processPullRequestCreate(json);
        return;
      } else if (Phase.COMPLETED.equals(phase)) {
        Workflow.reopenReview(engine.userGetSystem(), review);
        comment = remoteSystemService.composePullRequestReopenedComment();
        syncReviewWithReopenedPR(engine, json);
      } else if (Phase.PLANNING.equals(phase) || Phase.ANNOTATING.equals(phase) || Phase.INSPECTING.equals(phase)) {
        comment = remoteSystemService.composePullRequestReopenedComment();
        syncReviewWithReopenedPR(engine, json);
      }  else if (author.isSystemAdministrator()) {
        remoteSystemService.addPullRequestComment(pullRequest.getHumanReadableId(), UNKNOWN_PR_CREATOR_MESSAGE);
      }

      addCommentToReview(review, author, null, OverallLocator.INSTANCE, comment);
      updateRemoteSystemItem(pullRequest);
    } catch (RemoteSystemIntegrationException e) {
      e.getLogLevel().log(log, e.getMessage());
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }

  /**
   * Subclass hook for resyncing after a reopen. It does nothing in the base class.
   */
  protected void syncReviewWithReopenedPR(Engine engine, String json) {

  }

  /**
   * Updates only the first relation found for this pull request and source branch. When none
   * exists the call does nothing.
   */
  private void updateRemoteSystemItem(RemoteSystemPullRequest pullRequest) {
    List<RemoteSystemReviewRelation> remoteSystemItems = engine.remoteSystemReviewRelationFind(1,
        null, pullRequest.getHumanReadableId(), remoteSystem.getId(), pullRequest.getSourceBranch(), null, null);
    if (!remoteSystemItems.isEmpty()) {
      RemoteSystemReviewRelation remoteSystemItem = remoteSystemItems.get(0);
      remoteSystemItem.setStatus(pullRequest.getReadableState());
      remoteSystemItem.setLastStatusCheck(new Date());
      remoteSystemItem.save();
    }
  }

  /**
   * Processes new comment event from specified remote system and repository
   * @param json comment created json
   */
  public void processCommitCommentCreate(String json) {
    // Copies a remote commit comment into every review containing that commit.
    RemoteSystemLog rsLog = RsLogFactory.commitCommentedLog(engine.getSystemGlobals().getRemoteSystemLoggingEnabled());
    try {
      RemoteSystemCommentPayload payload = getCommentPayload(json);
      RemoteSystemRepository repo = payload.getRepository();
      User author = new RemoteUserMappingServiceImpl(engine).getUserOrAdmin(
          Collections.singletonList(payload.getUsername()), remoteSystem);
      RemoteSystemComment comment = payload.getComment();
      String commitHash = comment.getCommitHash();
      String content = comment.getText();
      // Comments whose text starts with one of this application's own prefixes are skipped. This
      // keeps messages it posted itself from being echoed back.
      checkCollaboratorComment(content, commitHash);
      rsLog.commitComment(repo.getFullName(), commitHash);

      // Completed reviews of any pull request containing the commit are reopened and synced first,
      // when the configuration allows it. This scan fetches the commits of every pull request.
      syncCompletedReviewWithPullRequestByCommit(repo, commitHash, payload.getUsername(), rsLog);
      // Reviews are found by the full commit hash. No match ends in the INFO-free
      // RemoteSystemIntegrationException handler with a message naming the hash.
      List<Review> reviews = engine.reviewsFind(100, null, commitHash, null, null, null);
      if (reviews.isEmpty()) {
        throw new RemoteSystemIntegrationException("Cannot find review for commit #" + commitHash);
      }
      for(Review review : reviews) {
        if (isCommentNotAllowed(review, author, null, commitHash)
                || isCommentDuplicated(review, comment))
          continue;

        // Subclass hook that completes comment fields, such as path or line, before use. A null
        // pull request id marks a commit comment.
        fillCommentFields(comment, null);
        Version version = null;
        for (Changelist changelist : review.getChangelists()) {
          // commitHash must have at least 29 characters. The loop does not break, so the last
          // matching changelist's version for the comment's path wins.
          if (commitHash.substring(0,29).equals(changelist.getScmIdentifierClean())
              && !comment.isOverallComment()) {
            version = changelist.getVersionByFilePath(comment.getPath());
          }
        }
        // Overall comments go to the review-level locator. Line comments use the comment's line,
        // with version left null when no file matched.
        ILocator locator = comment.isOverallComment() ? OverallLocator.INSTANCE : new LineLocator(comment.getLine());
        addCommentToReview(review, author, version, locator, content);
      }
    } catch (RemoteSystemIntegrationException e) {
      e.getLogLevel().log(log, e.getMessage());
    } catch (Exception e) {
      rsLog.fail(e);
      log.error(e.getMessage(), e);
    }
  }

  /**
   * Synchronizes completed review with pull request if needed
   * @param repo repository
   * @param commitHash identifier of commit
   * @param username user
   */
  private void syncCompletedReviewWithPullRequestByCommit(RemoteSystemRepository repo,
                                                  String commitHash, String username, RemoteSystemLog rsLog)
      throws IOException, ExecutionException {
    // Relations for this remote system are loaded once and then matched against each pull
    // request's human-readable id.
    List<RemoteSystemReviewRelation> relations = engine.remoteSystemReviewRelationFind(null, remoteSystem.getId());
    for (RemoteSystemPullRequest pullRequest : remoteSystemService.getPullRequests()) {
      List<? extends RemoteSystemCommit> pullRequestCommits = getPullRequestCommits(repo.getFullName(), pullRequest.getId());
      for (RemoteSystemCommit commit : pullRequestCommits) {
        // Full hashes are compared here, unlike the 29-character comparison used elsewhere.
        if (!commit.getHash().equals(commitHash)) {
          continue;
        }
        for (RemoteSystemReviewRelation relation : relations) {
          Review review = relation.getReview();
          if (relation.getRemoteId().equals(pullRequest.getHumanReadableId())
              && review.getPhase().equals(Phase.COMPLETED)) {
            // May throw when reopening by commit comment is disabled for a terminal review. That
            // aborts the whole comment event, including copying the comment.
            reopenReviewIfNeeded(review, pullRequest.getHumanReadableId(), ReviewReopenTrigger.COMMIT_COMMENT);
            Collection<? extends RemoteSystemCommit> addedCommits =
                syncReviewWithPullRequest(repo, pullRequest, review, username, rsLog);
            logReviewUpdated(review, addedCommits);
          }
        }
      }
    }
  }

  /**
   * Processes new comment event from specified remote system and repository
   * @param json comment created json
   */
  public void processPullRequestCommentCreate(String json) {
    // Reuses the pull request update log for comment events.
    RemoteSystemLog rsLog = RsLogFactory.pullRequestUpdateLog(engine.getSystemGlobals().getRemoteSystemLoggingEnabled());
    try {
      RemoteSystemCommentPayload payload = getCommentPayload(json);
      RemoteSystemPullRequest pullRequest = payload.getPullRequest();
      RemoteSystemRepository repo = payload.getRepository();
      User author = new RemoteUserMappingServiceImpl(engine).getUserOrAdmin(
          Collections.singletonList(payload.getUsername()), remoteSystem);
      RemoteSystemComment comment = payload.getComment();
      int pullRequestId = pullRequest.getHumanReadableId();
      checkCollaboratorComment(comment.getText(), pullRequestId);
      Review review;
      // A comment can arrive while the create event is still building the review. The method waits
      // 60 seconds once and retries, and if the review is still missing it drops the comment
      // silently.
      try {
        review = findReviewForPullRequest(pullRequestId, pullRequest.getSourceBranch());
      } catch (RemoteSystemIntegrationException e) {
        try {
          waitSeconds(60);
          review = findReviewForPullRequest(pullRequestId, pullRequest.getSourceBranch());
        } catch (RemoteSystemIntegrationException e1) {
          return;
        }
      }

      if (isCommentNotAllowed(review, author, pullRequestId, null)) return;

      // True only when a completed review was reopened by the comment trigger. In that case the
      // pull request is fetched again and synced before the comment is added.
      boolean needsUpdate = reopenReviewIfNeeded(review, pullRequestId, ReviewReopenTrigger.COMMENT);
      if (needsUpdate) {
        pullRequest = getPullRequest(pullRequestId);
        Collection<? extends RemoteSystemCommit> addedCommits =
            syncReviewWithPullRequest(repo, pullRequest, review, payload.getUsername(), rsLog);
        logReviewUpdated(review, addedCommits);
      }

      // Passes the internal pull request id, whereas the lookups above use the human-readable id.
      fillCommentFields(comment, pullRequest.getId());
      Version version = null;
      if (!comment.isOverallComment()) {
        // The first version whose path matches ignoring case is used, searched across all versions
        // of the review.
        for (Version reviewVersion : review.getAllVersions()) {
          if (reviewVersion.getFilePath().equalsIgnoreCase(comment.getPath())) {
            version = reviewVersion;
            break;
          }
        }
      }

      ILocator locator = comment.isOverallComment() ? OverallLocator.INSTANCE : new LineLocator(comment.getLine());
      addCommentToReview(review, author, version, locator, comment.getText());
    } catch (RemoteSystemIntegrationException e) {
      e.getLogLevel().log(log, e.getMessage());
    } catch (Exception e) {
      rsLog.fail(e);
      log.error(e.getMessage(), e);
    }
  }

  /**
   * Example: two added commits give "commits h1, h2 were added to pull request while <review> was
   * completed, thus added to review on reopening." The Separator supplies the ", " between the
   * short hashes.
   */
  private void logReviewUpdated(Review review,
                                Collection<? extends RemoteSystemCommit> addedCommits) {
    if (!addedCommits.isEmpty()) {
      StringBuilder builder = new StringBuilder("commit" + (addedCommits.size() == 1 ? " " : "s "));
      Separator separator = new Separator(", ");
      for (RemoteSystemCommit commit : addedCommits) {
        builder.append(separator).append(commit.getHash11());
      }
      builder.append(addedCommits.size() == 1 ? " was" : " were")
          .append(" added to pull request while ")
          .append(review).append(" was completed, thus added to review on reopening.");
      log.info(builder.toString());
    }
  }

  /**
   * Subclasses parse the host's webhook JSON into the shared payload types used by the process
   * methods.
   */
  protected abstract RemoteSystemPushPayload getPushPayload(String json) throws IOException;

  protected abstract RemoteSystemPullRequestPayload getPullRequestPayload(String json) throws IOException;

  protected abstract RemoteSystemCommentPayload getCommentPayload(String json) throws IOException;

  /**
   * The default branch is the only tracked branch when no branches are configured in
   * checkBranchTracked.
   */
  protected abstract String getDefaultBranch(RemoteSystemPullRequestPayload payload) throws IOException;

  protected abstract String getDefaultBranch(RemoteSystemPushPayload payload) throws IOException;

  /**
   * Prefix of the message that marks a pull request merge commit in a push, as checked by
   * checkMergeOfPullRequest.
   */
  protected abstract String getPrMergeMessage();

  /**
   * Called with the human-readable id after a comment reopens a review.
   */
  protected abstract RemoteSystemPullRequest getPullRequest(int pullRequestId) throws IOException;

  protected abstract List<? extends RemoteSystemCommit> getCommits(RemoteSystemPushPayload payload)
      throws IOException, ExecutionException;

  /**
   * Called with the internal pull request id from the payload, not the human-readable one.
   */
  protected abstract List<? extends RemoteSystemCommit> getPullRequestCommits(String repoName, int pullRequestId)
      throws IOException, ExecutionException;

  /**
   * A null source branch means the commit comes from a push.
   */
  protected abstract List<FileInfo> getCommitFileInfos(RemoteSystemCommit commit, String pullRequestSourceBranch, RemoteSystemLog rsLog)
          throws IOException, ExecutionException;

  /**
   * Called when a create event arrives for a pull request that already has a live review.
   */
  protected void processPullRequestCreateReviewExist(String json){}

  /**
   * The base class treats no comment as a duplicate.
   */
  protected boolean isCommentDuplicated(Review review, RemoteSystemComment comment) {
    return false;
  }

  public void fillCommentFields(RemoteSystemComment comment, Integer pullRequestId) {

  }

  /**
   * The base class offers no pull requests; subclasses may override it.
   */
  protected List<? extends RemoteSystemPullRequest> getPullRequests(String targetBranch, BranchDirection direction)
      throws IOException {
    return Collections.emptyList();
  }

  /**
   * Logs the API cache statistics, then records them in the event log.
   */
  private void logCacheStats(RemoteSystemLog rsLog) {
    new RemoteSystemApiLog().logCacheStats();
    rsLog.cacheStats();
  }


  private void checkMergeOfPullRequest(List<? extends RemoteSystemCommit> commits)
      throws RemoteSystemIntegrationException {
    // Only the newest commit is checked, and its message must be non-null.
    if(Iterables.getLast(commits).getMessage().startsWith(getPrMergeMessage())){
      throw new RemoteSystemIntegrationException(
          "Omitting pull request merge commit", LogLevel.INFO);
    }
  }

  private List<String> commitsToLinks(List<? extends RemoteSystemCommit> commits) {
    return commits.stream()
        .map(RemoteSystemCommit::getUrl)
        .collect(Collectors.toList());
  }

  /**
   * Example: source "Src", branch "main" and head "h1" give the title "Push to Src branch: main
   * #h1". The review is saved first so it has an id for the cache and the relation.
   */
  public Review createReview(User author, String branch, String headHash, List<String> commits) {
    String source = remoteSystem.getTokenCapitalized();
    Review review = engine.reviewCreate(author, "Push to " + source + " branch: "
        + branch + " #" + headHash, remoteSystem);
    review.save();
    Integer reviewId = review.getId();
    Engine.getRemoteSystemReviewsUnderConstructionCache().put(reviewId, reviewId);

    String branchMessage = "\nBranch: " + MessageGeneratingUtil.getBranchUrl(branch,
        RemoteSystemUtil.getBranchUrl(remoteSystem.getToken(), remoteSystem.getJsonConfig().getRepoUri()));
    String reviewComment = MessageGeneratingUtil.commentWithCommitLink(commits, source) + branchMessage;
    addCommentToReview(review, author, null, OverallLocator.INSTANCE, reviewComment);

    String remoteSystemItemTitle = MessageGeneratingUtil.remoteSystemLinkTitle(commits);
    // Push reviews store -1 as the relation's remote id, an empty status and the PR relation type.
    engine.remoteSystemReviewRelationCreate(reviewId, -1, remoteSystem.getId(), branch, remoteSystemItemTitle, "",
        RemoteSystemReviewRelation.Type.PR)
        .save();
    return review;
  }

  private Review createReviewPR(User author, RemoteSystemPullRequest pullRequest) {
    String source = remoteSystem.getTokenCapitalized();
    // Example title: "Src pull request #12. Fix build" for pull request 12 titled "Fix build".
    Review review = engine.reviewCreate(author,  source + " pull request #" + pullRequest.getHumanReadableId() + ". " + pullRequest.getTitle(), remoteSystem);
    review.save();
    Integer reviewId = review.getId();
    Engine.getRemoteSystemReviewsUnderConstructionCache().put(reviewId, reviewId);
    String branchesWithLinks = MessageGeneratingUtil.branchesTitle(
        RemoteSystemUtil.getBranchUrl(remoteSystem.getToken(), remoteSystem.getJsonConfig().getRepoUri()),
        pullRequest.getSourceBranch(), pullRequest.getDestinationBranch());
    String comment = "Link to " + source + " pull request: " +
        MessageGeneratingUtil.getHtmlUrl(pullRequest.getUrl()) + "\nBranches: " + branchesWithLinks;
    addCommentToReview(review, author, null, OverallLocator.INSTANCE, comment);
    // Pauses one second before the description is posted as a separate comment. An empty
    // description is skipped by addCommentToReview.
    waitSeconds(1);
    addCommentToReview(review, author, null, OverallLocator.INSTANCE, pullRequest.getDescription());
    String prHtmlLink = MessageGeneratingUtil.remoteSystemLinkTitle(pullRequest.getUrl(), pullRequest.getHumanReadableId(),
        pullRequest.getTitle() ) +"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
        + branchesWithLinks;
    // The relation ties the review to the human-readable pull request id and source branch.
    // findReviewForPullRequest and the reopen lookups search on exactly these.
    engine.remoteSystemReviewRelationCreate(reviewId, pullRequest.getHumanReadableId(),
        remoteSystem.getId(), pullRequest.getSourceBranch(), prHtmlLink, pullRequest.getReadableState(), RemoteSystemReviewRelation.Type.PR)
        .save(true);
    setReviewOverview(review, pullRequest, author);
    updateBuildStatuses(pullRequest.getHeadHash(), review);
    return review;
  }

  private void updateBuildStatuses(String headHash, Review review) {
    // Build status updates are optional and are skipped when no status processor is set.
    if (buildStatusProcessor != null) buildStatusProcessor.updateStatusesForReview(review, headHash);
  }

  private void moveReviewToAnnotating(Review review, User user) {
    // Only runs when the global setting is on. A WorkflowException is logged at INFO level and
    // leaves the review in planning.
    if (!engine.getSystemGlobals().getMovePullRequestReviewToInspection())
      return;

    try {
      Workflow.finishPlanningPhase(user, review);
      review.save();
    } catch (WorkflowException e) {
      log.info("Changing " + review + " phase to INSPECTION failed: " + e.getMessage());
    }
  }

  /**
   * Reopens review if it is possible, and is enabled
   * @param review review
   * @param pullRequestId that will be shown to user
   * @return whether the review was reopened by a comment trigger
   */
  protected boolean reopenReviewIfNeeded(Review review, Integer pullRequestId, ReviewReopenTrigger reopenTrigger)
      throws IOException {
    // When the trigger is enabled, rejected or cancelled reviews throw at INFO level, completed
    // ones are reopened as the system user, and other phases pass. When it is disabled, terminal
    // reviews cause a one-time explanation on the pull request and a throw. Example: trigger
    // COMMENT enabled on a completed review reopens it and returns true.
    final Phase phase = review.getPhase();
    if (config.reopenBy(reopenTrigger)) {
      if (Phase.REJECTED.equals(phase) || Phase.CANCELLED.equals(phase)) {
        throw new RemoteSystemIntegrationException(review + " can not be updated - it is " + phase.getName().toLowerCase(), LogLevel.INFO);
      }
      if (Phase.COMPLETED.equals(phase)) {
        User author = engine.userGetSystem();
        Workflow.reopenReview(author, review);
        String reviewReopenedComment = "Review was reopened. Reason: " + reopenTrigger.getDescription();
        addCommentToReview(review, author, null, OverallLocator.INSTANCE, reviewReopenedComment);
        log.info(review + " was reopened. Reason: " + reopenTrigger.getDescription());
        return reopenTrigger.isComment();
      }
    } else if (phase.isTerminal()) {
      // Commit-comment callers pass null, so the id is taken from the review's first relation when
      // that relation is a pull request.
      if (pullRequestId == null) {
        List<RemoteSystemReviewRelation> reviewRelations = engine
            .remoteSystemReviewRelationFind(0, review.getId(), null, remoteSystem.getId(), null, null, null);
        if (!reviewRelations.isEmpty()) {
          if (reviewRelations.get(0).isPullRequest()) {
            pullRequestId = reviewRelations.get(0).getRemoteId();
          }
        }
      }
      if (pullRequestId != null) {
        // addPullRequestCommentIfNotExist keeps repeated events from posting this notice more than
        // once. The text starts with a prefix checkCollaboratorComment skips.
        remoteSystemService.addPullRequestCommentIfNotExist(pullRequestId, "Corresponding review in Collaborator cannot be updated - it is "
            + review.getPhase().getName().toLowerCase() + "." + remoteSystemService.newLine()
            + "Administrators have disabled reopening Collaborator reviews for " + reopenTrigger.getDescriptionForUser());
      }
      throw new RemoteSystemIntegrationException(review + " can not be updated - it is " + review.getPhase().getName().toLowerCase()
          + ". Remote system: " + remoteSystem.getTitle() + ". Reopening by " + reopenTrigger + " is disabled");
    }
    return false;
  }

  /**
   * Unlike addCommentToReview, this does not check whether the author may comment. A one-second
   * pause comes before it.
   */
  private void addEmptyReviewComment(Review review, User author) {
    final String comment = getEmptyReviewComment();
    if (StringUtils.isNotEmpty(comment)) {
      waitSeconds(1);
      Conversation conversation = engine.conversationFindOrCreate(review, null, OverallLocator.INSTANCE);
      Workflow.addComment(review, author, null, OverallLocator.INSTANCE, comment, conversation, CommentType.REMOTE_SYSTEM);
      conversation.save();
      review.save();
    }
  }

  /**
   * An interrupt ends the wait early and is only logged.
   */
  private void waitSeconds(long seconds) {
    try {
      Thread.sleep(seconds * 1000);
    } catch (InterruptedException e) {
      log.error(e);
    }
  }

  /**
   * Deletes every remote-system comment containing the marker text. With the base empty marker it
   * does nothing.
   */
  private void removeEmptyReviewComment(Review review) {
    if (StringUtils.isNotEmpty(getEmptyReviewComment()))
      review.getComments().stream()
        .filter(comment -> comment.getType().equals(CommentType.REMOTE_SYSTEM))
        .filter(comment -> comment.getText().contains(getEmptyReviewComment()))
        .forEach(comment -> {
          comment.delete();
          log.info(review + " is not empty anymore, deleting 'empty review comment' #" + comment.getId() + " " + comment);
        });
  }

  /**
   * An optional part of a review comment that indicates a pull request has no new commits
   * @return comment
   */
  protected String getEmptyReviewComment() {
    return "";
  }

  /**
   * Null or empty text is ignored, which covers blank pull request descriptions and the empty
   * reopen comment. An author who may not comment is logged at INFO level and skipped.
   */
  private void addCommentToReview(Review review, User author, Version version, ILocator locator, String comment) {
    if (StringUtils.isEmpty(comment)) {
      return;
    }
    String error = review.whyIsNotAllowedToCreateComment(author);
    if (error != null) {
      log.info(error);
      return;
    }

    // The conversation is found or created for this review, version and locator, so remote
    // comments on the same spot land in one thread.
    Conversation conversation = engine.conversationFindOrCreate(review, version, locator);
    Workflow.addComment(review, author, version, locator, comment, conversation, CommentType.REMOTE_SYSTEM);
    conversation.save();
    review.save();
  }

  /**
   * Categorizes files by commits
   */
  private Multimap<RemoteSystemCommit, FileInfo> getFileInfos(
      Collection<? extends RemoteSystemCommit> commits, String pullRequestSourceBranch, RemoteSystemLog rsLog)
      throws IOException, ExecutionException {
    // ArrayListMultimap keeps each commit's files in load order. get on a commit with no files
    // returns an empty collection, never null.
    Multimap<RemoteSystemCommit, FileInfo> fileInfos = ArrayListMultimap.create();
    for (RemoteSystemCommit commit : commits) {
      fileInfos.putAll(commit, getCommitFileInfos(commit, pullRequestSourceBranch, rsLog));
      rsLog.infoAllFilesLoaded();
    }
    rsLog.endAllCommitsProcessing();
    return fileInfos;
  }

  /**
   * Example: commit A touches a.txt and b.txt, and merge M touches a.txt and c.txt. The result is
   * {a.txt, b.txt}, so only a.txt of M is imported.
   */
  private Set<String> toFileNames(Multimap<RemoteSystemCommit, FileInfo> fileInfos) {
    Collection<FileInfo> original = Multimaps.filterKeys(fileInfos, commit ->
        !commit.isMerge()).values();
    return new HashSet<>(Collections2.transform(original, FileInfo::getName));
  }

  private Set<String> getReviewFileNames(Review review) {
    return new HashSet<>(Collections2.transform(review.getMostRecentVersions(), Version::getFilePath));
  }

  /**
   * Processes commit and append it to review
   * @param review review
   * @param commit commit
   * @param repo repository
   * @param fileInfos files in commit
   */
  private void processCommit(Review review, User author, RemoteSystemCommit commit,
                             RemoteSystemRepository repo, Collection<FileInfo> fileInfos, Set<String> fileNames)
      throws IOException {
    // The commit becomes a new changelist. Its parent, when known, becomes a second changelist
    // that holds the previous file versions.
    String authorName = author == null ? null : author.getLogin();
    Scm scm = getScm(repo);
    String commitSha = commit.getHash();
    String prevSha = commit.getParentHash();
    Changelist newChangelist = engine.changelistCreate(commitSha, scm, "",
        commit.getDate(), authorName, commit.getMessage());
    // Merge commits are flagged unless they are to be treated as ordinary commits. Only flagged
    // merges get their files filtered below.
    if (commit.isMerge() && !commit.getTreatMergeAsUsualCommit()) {
      newChangelist.setMerge(true);
    }
    Changelist prevChangelist = null;
    if (StringUtils.isNotEmpty(prevSha)) {
      prevChangelist = engine.changelistCreate(prevSha, scm, "", commit.getParentDate(), authorName, "");
    }
    try {
      for (FileInfo file : fileInfos) {
        // Files of a flagged merge that no other commit touched are skipped, so the review shows
        // only changes already under review.
        if (commit.isMerge() && !commit.getTreatMergeAsUsualCommit() && !fileNames.contains(file.getName())) {
          continue;
        }
        processFile(newChangelist, prevChangelist, commitSha, prevSha, file);
        // Every .gitmodules file in the commit also adds a review comment about the submodule
        // change.
        if (file.getName().contains(".gitmodules")) {
          addSubmoduleComment(review, author, file);
        }
      }
    } catch (IOException e) {
      newChangelist.delete();
      if (prevChangelist != null) {
        prevChangelist.delete();
      }
      throw e;
    }
    newChangelist.save();
    if (prevChangelist != null) {
      prevChangelist.save();
    }
    // Added last, after saving, under the commit's mapped author.
    review.addChangelist(newChangelist, author);
  }

  /**
   * Creates version from file info and adds is to changelist
   * @param newChangelist changelist
   * @param commitSha commit SHA
   * @param file file info
   */
  private void processFile(Changelist newChangelist, Changelist prevChangelist, String commitSha, String prevSha, FileInfo file)
      throws IOException {
    final String fileName = file.getName();

    Version version = null;
    Version prevVersion = null;
    try {
      // Modified, renamed and removed files need prevChangelist, which exists only when the commit
      // has a parent hash. Added files have no previous version.
      switch (file.getStatus()) {
        case ADDED:
          version = engine.versionCreate(newChangelist, fileName, null, commitSha, ChangeType.ADDED, FileSource.CHECKEDIN);
          setContent(version, file.getFileContent());
          version.setPreviousVersion(null);
          break;
        case MODIFIED:
        case RENAMED:
          // Renamed files are stored like modified ones. The previous version uses the new file
          // name.
          version = engine.versionCreate(newChangelist, fileName, null, commitSha, ChangeType.MODIFIED, FileSource.CHECKEDIN);
          setContent(version, file.getFileContent());
          prevVersion = engine.versionCreate(prevChangelist, fileName, null, prevSha, ChangeType.MODIFIED, FileSource.CHECKEDIN);
          setContent(prevVersion, file.getPrevFileContent());
          version.setPreviousVersion(prevVersion);
          version.setContentByMd5(version.getContentMD5(), true);
          break;
        case REMOVED:
          // A deletion is stored as an empty current version linked to the previous content.
          version = engine.versionCreate(newChangelist, fileName, null, commitSha, ChangeType.DELETED, FileSource.CHECKEDIN);
          version.setContent("".getBytes(Charsets.UTF_8));
          prevVersion = engine.versionCreate(prevChangelist, fileName, null, prevSha, ChangeType.MODIFIED, FileSource.CHECKEDIN);
          setContent(prevVersion, file.getPrevFileContent());
          version.setPreviousVersion(prevVersion);
          version.setContentByMd5(version.getContentMD5(), true);
          break;
        // Unsupported statuses create and save nothing.
        default:
          // unsupported status
          return;
      }
    } catch (IOException e) {
      // Versions created before the failure are deleted so the changelists hold no partly filled
      // entries.
      version.delete();
      if (prevVersion != null) {
        prevVersion.delete();
      }
      throw e;
    }

    version.save();
    if (prevVersion != null) {
      prevVersion.save();
    }
  }

  /**
   * The Scm is resolved from the repository's uuid and URI. syncReviewWithPullRequest compares
   * changelists against this Scm to decide which belong to the repository.
   */
  private Scm getScm(RemoteSystemRepository repo) {
    IScmConnectionParameters scmConn = new ScmConnectionParameters(repo.getUuid(), repo.getRepoUri());
    return engine.scmByServerConfiguration(repo.getScmSystem(), scmConn);
  }

  private void setContent(Version version, FileContent fileContent) throws IOException {
    // A known MD5 lets the version reuse stored content instead of the raw bytes.
    if (fileContent.getMd5() != null) {
      version.setContentByMd5(fileContent.getMd5());
    } else {
      version.setContent(fileContent.getContent());
    }
  }

  /**
   * Overridable hook; the base version rejects an empty commit list at INFO level.
   */
  protected void checkNotEmptyPush(List<? extends RemoteSystemCommit> commits, String branch, RemoteSystemPushPayload payload)
      throws RemoteSystemIntegrationException {
    if (commits.isEmpty()) {
      throw new RemoteSystemIntegrationException("Have no commits to process for branch '" + branch + "' in repo " + remoteSystem.getRepo(), LogLevel.INFO);
    }
  }

  /**
   * Overridable hook; the base version logs the missing commits and throws at INFO level.
   */
  protected void checkNotEmptyPR(List<? extends RemoteSystemCommit> commits, int pullRequestId, RemoteSystemLog rsLog)
      throws RemoteSystemIntegrationException {
    if (commits.isEmpty()) {
      rsLog.noCommitsFound();
      throw new RemoteSystemIntegrationException("Have no commits to process for pull request '" +
          pullRequestId + "' in repo " + remoteSystem.getRepo(), LogLevel.INFO);
    }
  }

  /**
   * Subclasses may override this to build or enrich the pull request beyond what the payload
   * carries.
   */
  protected RemoteSystemPullRequest initPullRequest(RemoteSystemPullRequestPayload payload) throws IOException {
    return payload.getPullRequest();
  }

  /**
   * Resolves the remote system by repository URI and the inherited token, and throws when none
   * matches.
   */
  public RemoteSystem getRemoteSystem(final Engine engine, String repo) throws RemoteSystemIntegrationException {
    RemoteSystem remoteSystem = RemoteSystemUtil.getRemoteSystem(engine, repo, token);
    if (remoteSystem == null) {
      throw new RemoteSystemIntegrationException("No remote system found for repo URI " + repo);
    }
    return remoteSystem;
  }

  protected String composeReviewCreatedCommentForCommit(Review review) {
    // The "Collaborator" prefix makes checkCollaboratorComment skip this text if the remote side
    // echoes it back.
    return "Collaborator: Review for this commit was created. [Link to review](" + review.getWebLink() + ")";
  }

  protected String composeReviewCreatedCommentForPullRequest(Review review) {
    return "Collaborator: Review for this pull request was created. [Link to review](" + review.getWebLink() + ")";
  }

  private void setReviewOverview(Review review, RemoteSystemPullRequest pullRequest, User author) {
    // Only written when the review template defines an "Overview" field. The link line is appended
    // only when author is null.
    if (review.getUserDefinedFields().getKeys().contains("Overview")) {
      String overview = pullRequest.getDescription();
      if (author == null) {
        overview += (StringUtils.isNotEmpty(overview) ? SystemUtils.LINE_SEPARATOR : "") +
            "Link to pull request: " + pullRequest.getUrl();
      }
      review.getUserDefinedFields().setString("Overview", overview);
    }
  }

  /**
   * Set list of auto_assigned_reviewers
   * @param review review
   */
  private void setReviewers(Review review, String username, String branch, String newestHash, String oldestHash,
                            List<? extends RemoteSystemUser> payloadReviewers) {
    // Reviewer logins are gathered from the owners file and, when enabled, from the payload. Each
    // is mapped to an assignment and appended to the existing ones. Failures in the owners-file
    // part are only logged, so payload reviewers are still applied.
    Set<String> reviewers = Sets.newHashSet();
    try {
      // Loaded from the pushed or destination branch, and the diff between the two hashes decides
      // which owners apply.
      String codeownersFileContent = loadCodeOwnersFileContent(branch);
      if (StringUtils.isNotEmpty(codeownersFileContent)) {
        Set<String> committedFiles = getFileNamesForDiff(newestHash, oldestHash);

        Set<String> codeowners = new CodeownersService().getCodeOwnersRemoteLogins(codeownersFileContent, committedFiles);

        User author = new RemoteUserMappingServiceImpl(engine).getUser(username, remoteSystem);
        if (author != null) {
          // The author's email, login and remote username are all removed, so the author is never
          // assigned as a reviewer of their own change.
          codeowners.remove(author.getEmail());
          codeowners.remove(author.getLogin());
        }
        codeowners.remove(username);

        if(!codeowners.isEmpty()) {
          log.info("Next users will be added to review as reviewers from CODEOWNERS file: " + Joiner.on(", ").join(codeowners) + "; " + review);
          reviewers.addAll(codeowners);
        }
      }
    } catch (Exception e) {
      log.error("Error occurred while adding reviewer from CODEOWNERS file to review " + review, e);
    }

    if (config.isAssignReviewers()) {
      payloadReviewers.stream()
          .map(RemoteSystemUser::getUsername)
          .forEach(reviewers::add);
    }

    // Existing assignments are kept. Logins that map to no user, to a participant or to a
    // disallowed user return null and are dropped.
    List<Review.AssignmentInfo> assignments = Lists.newArrayList(review.getUserAssignmentInfos());
    reviewers.stream()
        .map(login -> getAssignmentInfo(review, login))
        .filter(Objects::nonNull)
        .forEach(assignments::add);
    review.setAssignments(assignments);
  }

  /**
   * Loads codeowners file content
   * @return codeowners file content
   */
  private String loadCodeOwnersFileContent(String sourceBranch) {
    // Candidate paths are tried in order and the first one that loads wins. With the base hooks
    // there are no paths, so the result is null and no owners apply.
    return getCodeOwnersFilePaths().stream()
        .map(path -> loadFile(sourceBranch, path))
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
  }

  /**
   * Base hooks return no changed files, no file content and no owners-file paths. Subclasses
   * supply the real lookups.
   */
  protected Set<String> getFileNamesForDiff(String newestHash, String oldestHash) {
    return Collections.emptySet();
  }

  protected String loadFile(String sourceBranch, String path) {
    return null;
  }

  protected List<String> getCodeOwnersFilePaths() {
    return Collections.emptyList();
  }

  /**
   * Get reviewer assignment for user represented by remote system alias, or null if the user is not mapped,
   * already participates, is not allowed to participate or the review template has no reviewer role
   * @param remoteSystemAlias remote system user alias
   * @return assignment
   */
  private Review.AssignmentInfo getAssignmentInfo(Review review, String remoteSystemAlias) {
    // Returns the first reviewer role of the review template, or null when the user is unmapped,
    // already participates, may not participate or no reviewer role exists.
    User user = new RemoteUserMappingServiceImpl(review.getEngine())
        .getUser(remoteSystemAlias, remoteSystem);
    if (user == null || review.getParticipants().contains(user)
        || !review.isAllowedToParticipate(user)) {
      return null;
    }
    List<Role> rolesForTemplate = review.getTemplate().getRoles(true);
    for (Role roleInTemplate : rolesForTemplate) {
      if (roleInTemplate.isReviewer()) {
        return new Review.AssignmentInfo(user, roleInTemplate);
      }
    }
    return null;
  }

  /**
   * Looks the review up by human-readable id, branch and remote system, and throws at the
   * exception's default level when none exists.
   */
  protected Review findReviewForPullRequest(int pullRequestId, String branch) throws RemoteSystemIntegrationException {
    Review review = RemoteSystemUtil.findReviewForPullRequest(engine, pullRequestId, branch, remoteSystem);
    if (review == null){
      throw new RemoteSystemIntegrationException("Review for pull request #" +
          pullRequestId + " from branch '" + branch + "' does not exist in remote system " + remoteSystem.getTitle());
    }
    return review;
  }

  /**
   * Checks whether branch is tracked by settings; if no branches are configured, only the default branch is tracked.
   * @param branch branch name
   */
  public void checkBranchTracked(String branch, String defaultBranch) throws RemoteSystemIntegrationException {
    // The configured list is split on commas with blanks dropped and entries trimmed. "*" tracks
    // every branch, an empty list tracks only the default branch, and other entries match by exact
    // name or as a full-match regex.
    List<String> tracked = Splitter.on(",")
        .omitEmptyStrings()
        .trimResults()
        .splitToList(config.getBranch());

    if (tracked.contains("*")) {
      return;
    }

    if (tracked.isEmpty()) {
      if (!Objects.equals(defaultBranch, branch)) {
        throw new RemoteSystemIntegrationException("Branch '" + branch + "' is not tracked in repo " + config.getRepoURI(), LogLevel.INFO);
      }
    } else if (!tracked.contains(branch)) {
      for (String s : tracked) {
        // Example: with "main, release/.*", branch "release/1.2" matches the pattern and passes,
        // while "feature/x" throws. An invalid pattern throws PatternSyntaxException.
        Matcher matcher = Pattern.compile(s).matcher(branch);
        if (matcher.matches()) {
          return;
        }
      }
      throw new RemoteSystemIntegrationException("Branch '" + branch + "' is not tracked in repo " + config.getRepoURI(), LogLevel.INFO);
    }
  }

  /**
   * Throws if pushes to the branch are configured to be ignored
   */
  private void checkBranchIgnored(String branch) throws RemoteSystemIntegrationException {
    // "*" or an exact name ignores the branch. Other entries are used with find, so a pattern
    // matching any part of the name is enough. An empty setting ignores nothing.
    List<String> ignored = Splitter.on(",")
        .omitEmptyStrings()
        .trimResults()
        .splitToList(config.getBranchToIgnorePushes());

    if (!ignored.contains("*") && !ignored.contains(branch)) {
      for (String s : ignored) {
        // Example: ignore entry "tmp" excludes "feature/tmp-1", because find matches inside the
        // name.
        Matcher matcher = Pattern.compile(s).matcher(branch);
        if (matcher.find()) {
          throw new RemoteSystemIntegrationException("Branch '" + branch + "' is excluded from tracked branches in repo "
              + config.getRepoURI(), LogLevel.INFO);
        }
      }
      return;
    }
    throw new RemoteSystemIntegrationException("Branch '" + branch + "' is excluded from tracked branches in repo "
        + config.getRepoURI(), LogLevel.INFO);
  }

  /**
   * Checks whether review phase allow update
   */
  private void checkReviewPhase(Review review) throws RemoteSystemIntegrationException {
    // Only phases that are valid-due accept the close comment. Other phases stop processing at
    // INFO level.
    if  (!review.getPhase().isValidDueByPhase()) {
      throw new RemoteSystemIntegrationException(review + " can not be updated.", LogLevel.INFO);
    }
  }

  /**
   * Checks whether comment was made by Collaborator
   * @param content comment content
   * @param commit commit hash
   */
  private void checkCollaboratorComment(String content, String commit) throws RemoteSystemIntegrationException {
    // Commit-comment variant; both variants throw at INFO level so self-posted text is dropped.
    if(checkCollaboratorComment(content)) {
      throw new RemoteSystemIntegrationException("Omitting own comment " +
          "for commit #" + commit, LogLevel.INFO);
    }
  }

  protected void checkCollaboratorComment(String content, int pullRequestId) throws RemoteSystemIntegrationException {
    if(checkCollaboratorComment(content)) {
      throw new RemoteSystemIntegrationException("Omitting own comment " +
          "for pull request #" + pullRequestId, LogLevel.INFO);
    }
  }


  /**
   * Recognises the prefixes of texts this class posts itself. content must be non-null.
   */
  public boolean checkCollaboratorComment(String content) {
    return content.startsWith("Collaborator")
        || content.startsWith("Corresponding review in Collaborator")
        || content.startsWith("Administrators have configured Collaborator reviews to reopen when there is a: ")
        || content.startsWith("Administrators have configured Collaborator reviews to not reopen when there is a: ");
  }

  /**
   * Checks whether administrators disallow adding comments from remote system to review,
   *    or commenting is forbidden for the author
   * @return true if the comment must not be added
   */
  private boolean isCommentNotAllowed(Review review, User author, Integer pullRequest, String commit) {
    // A content-access reason is checked first, then the global participant-comment switch.
    // Example log: "<reason> Pull request #12", or "<reason>. Commit #<hash>" for commit comments.
    String reason = review.whyIsNotAllowedToAccessContent(author);
    if (!StringUtils.isEmpty(reason)) {
      log.info(reason + (pullRequest == null ? (StringUtils.isEmpty(commit) ? "" : ". Commit #" + commit) : " Pull request #" + pullRequest));
      return true;
    }
    if (!engine.getSystemGlobals().getAllowParticipantComments()) {
      log.info("Comments are disabled system-wide.");
      return true;
    }
    return false;
  }

  private void addSubmoduleComment(Review review, User author, FileInfo fileInfo) {
    String commentSub = "";
    switch (fileInfo.getStatus()) {
      case ADDED:
        commentSub = "Submodule was added. Look into \".gitmodules\" file.\n";
        break;
      case MODIFIED:
        // A modified .gitmodules is read as a deletion when it shrank and as an addition
        // otherwise, including equal sizes. Both contents must be present.
        if (fileInfo.getPrevFileContent().getContent().length > fileInfo.getFileContent().getContent().length) {
          commentSub =  "Submodule was deleted. Look into \".gitmodules\" file.\n";
        } else {
          commentSub =  "Submodule was added. Look into \".gitmodules\" file.\n";
        }

        break;
      case REMOVED:
        commentSub =  "Submodule was deleted. Look into \".gitmodules\" file.\n";
        break;
      default:
        break;
    }
    if (StringUtils.isNotEmpty(commentSub)) {
      addCommentToReview(review, author, null, OverallLocator.INSTANCE, commentSub);
    }
  }

}

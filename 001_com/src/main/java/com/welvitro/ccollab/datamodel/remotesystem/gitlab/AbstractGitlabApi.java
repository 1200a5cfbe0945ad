/*
 * Declares, without implementing them, the GitLab operations the program relies on: projects,
 * commits and comparisons, merge requests, branches, repository files, project hooks, group
 * members, commit statuses and comments, and merge-request notes, all typed with the GitLab API
 * client's model classes. Subclasses supply every body. Each method except getMergeRequests
 * declares IOException, so callers must handle transfer failures. The class also carries protected
 * format-style path templates with %s slots, holds no state and imposes no call order.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.gitlab.api.models.CommitComment;
import org.gitlab.api.models.GitlabBranch;
import org.gitlab.api.models.GitlabCommit;
import org.gitlab.api.models.GitlabCommitComparison;
import org.gitlab.api.models.GitlabCommitStatus;
import org.gitlab.api.models.GitlabGroupMember;
import org.gitlab.api.models.GitlabMergeRequest;
import org.gitlab.api.models.GitlabNote;
import org.gitlab.api.models.GitlabProject;
import org.gitlab.api.models.GitlabProjectHook;
import org.gitlab.api.models.GitlabRepositoryFile;

public abstract class AbstractGitlabApi {

  /**
   * Every template starts with one %s slot. PROJECT has no further slots; COMMIT, MERGE_REQUEST
   * and MERGE_REQUEST_COMMITS add one, and the rest add two. Passing String.format fewer arguments
   * than a template has slots throws MissingFormatArgumentException.
   */
  protected static final String PROJECT = "%s/project";
  protected static final String COMMIT = "%s/commits/%s";
  protected static final String COMMITS_FOR_FILE = "%s/commits/%s/%s";
  protected static final String COMPARE_COMMITS = "%s/commits/compare/%s/%s";
  protected static final String MERGE_REQUEST = "%s/request/merge/%s";
  protected static final String MERGE_REQUEST_COMMITS = "%s/request/merge/%s/commits";
  protected static final String REPO_FILE = "%s/files/%s/commit/%s";
  protected static final String FILE_CONTENT = "%s/file/content/%s/%s";

  public abstract GitlabProject getProject(Serializable projectId) throws IOException;

  /**
   * Returns the projects which are accessible by the authenticated user
   * @return the projects which are accessible by the authenticated user
   * @throws IOException if there are any transfer problems
   */
  public abstract List<GitlabProject> getMembershipProjects() throws IOException;

  public abstract GitlabCommit getCommit(Serializable projectId, String hash) throws IOException;

  /**
   * Unlike its neighbours, this takes the project id as a String rather than a Serializable, so a
   * numeric id has to be converted before the call.
   */
  public abstract List<GitlabCommit> getCommits(String projectId, String branch, String filename) throws IOException;

  /**
   * Like the merge-request and commit-status methods, this identifies the project through
   * accountNo rather than a parameter named projectId. fromHash and toHash are the two ends, in
   * that order.
   */
  public abstract GitlabCommitComparison compareCommits(Serializable accountNo, String fromHash, String toHash) throws IOException;

  /**
   * This is the only operation that declares no IOException, so a transfer failure here cannot
   * reach the caller as a checked exception.
   */
  public abstract List<GitlabMergeRequest> getMergeRequests(Serializable accountNo);

  /**
   * There are two single-request lookups: this one by a primitive int prId, and
   * getMergeRequestByIid by a boxed Integer, which is the only one of the two whose signature
   * admits null.
   */
  public abstract GitlabMergeRequest getMergeRequest(Serializable accountNo, int prId) throws IOException;

  public abstract GitlabMergeRequest getMergeRequestByIid(final Serializable accountNo, final Integer mergeRequestIid) throws IOException;

  public abstract List<GitlabCommit> getMergeRequestCommits(Serializable accountNo, int prId) throws IOException;

  /**
   * Every attribute after the iid is its own parameter, so changing one attribute still means
   * supplying a value for all seven.
   */
  public abstract GitlabMergeRequest updateMergeRequest( Serializable accountNo, final Integer mergeRequestIid, final String title, final Integer assigneeId, final String description, final String stateEvent, final String targetBranch, final String labels ) throws IOException;

  public abstract GitlabMergeRequest acceptMergeRequest( Serializable accountNo, final Integer mergeRequestIid, final String mergeCommitMessage ) throws IOException;

  public abstract GitlabBranch getBranch(Serializable projectId, String branchName) throws IOException;

  public abstract void deleteBranch(Serializable projectId, String branchName) throws IOException;

  /**
   * This takes a whole GitlabProject and returns file metadata for a branch or tag, whereas
   * getRawFileContent takes only an id and a ref and returns the file's bytes.
   */
  public abstract GitlabRepositoryFile getRepositoryFile(GitlabProject project, String fileName, String branchOrTag) throws IOException;

  public abstract byte[] getRawFileContent(Serializable projectId, String ref, String fileName) throws IOException;

  public abstract List<GitlabProjectHook> getProjectHooks(Serializable projectId) throws IOException;

  /**
   * Add a GitLab project hook
   *
   * @param projectId Uniquely identifies the GitLab project
   * @param hookUrl URL to invoke on the POST when the specified event is triggered.
   * @param pushEvents
   * @param issuesEvents
   * @param mergeRequestsEvents
   * @param tagPushEvents
   * @param noteEvents
   * @param enableSslVerification
   * @param secretToken
   *
   * @return create Hook
   * @throws IOException
   */
  public abstract GitlabProjectHook addProjectHook(Serializable projectId, String hookUrl, boolean pushEvents,
      boolean issuesEvents, boolean mergeRequestsEvents, boolean tagPushEvents, boolean noteEvents,
      boolean enableSslVerification, String secretToken) throws IOException;

  /**
   * This takes the hook object itself, for example one returned by getProjectHooks or
   * addProjectHook, rather than a project id and hook id.
   */
  public abstract void deleteProjectHook(GitlabProjectHook hook) throws IOException;

  public abstract List<GitlabGroupMember> getGroupMembers( Integer groupId ) throws IOException;

  public abstract GitlabCommitStatus createCommitStatus(final Serializable accountNo, final String commitId, final String status, final String ref, final String name, final String targetUrl, final String description) throws IOException;

  public abstract List<GitlabCommitStatus> getCommitStatuses(final Serializable accountNo, final String commitId) throws IOException;

  public abstract CommitComment createCommitComment(final Serializable projectId, final String hash, final String note, final String path, final String line, final String lineType) throws IOException;

  /**
   * Notes are read and created against a GitlabMergeRequest object, so the caller must already
   * have fetched the request.
   */
  public abstract List<GitlabNote> getNotes(final GitlabMergeRequest mergeRequest) throws IOException;

  public abstract GitlabNote createNote(final GitlabMergeRequest mergeRequest, final String body) throws IOException;
}

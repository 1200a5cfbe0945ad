/*
 * Decorates a GitLab client: the constructor opens a GitlabAPI connection, and every overridden
 * method forwards to it with unchanged arguments. getCommit, getCommits, compareCommits and the
 * two file reads also append the REST path they stand for to a per-instance RemoteSystemApiLog.
 * Project, commit, merge request and file reads hand their result to one of the save overloads.
 * Those overloads, like the raw-content branches, write nothing unless saveData is true; then they
 * serialize the result with RemoteSystemUtil.MAPPER and store it through TestPayloadsHelper under
 * the GitLab token, at a name built by FileNameUtil from a path template and the call's arguments.
 * The remaining calls, reads such as getBranch as well as writes such as hooks, statuses, notes
 * and merges, are plain pass-throughs.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.rsLog.RemoteSystemApiLog;
import com.welvitro.ccollab.datamodel.remotesystem.utils.FileNameUtil;
import com.welvitro.ccollab.datamodel.remotesystem.utils.RemoteSystemUtil;
import com.welvitro.ccollab.datamodel.remotesystem.utils.TestPayloadsHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.gitlab.api.GitlabAPI;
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

/**
 * Decorator of GitlabAPI which logs API calls and, when enabled, saves returned data
 * as GitLab test payloads.
 * <p>
 * For more description see (save) methods in this class and FileNameUtil.
 */
public class GitlabAPITraceable extends AbstractGitlabApi {
  /**
   * Gate for every payload write in this class; while it is false, save and the raw-content
   * branches do nothing, so calls only forward and log.
   */
  private boolean saveData = false;

  /**
   * Set once in the constructor; all remote work goes through this client.
   */
  private GitlabAPI api;
  /**
   * Written to only by the methods that call logApiCall below; each instance gets its own log.
   */
  private RemoteSystemApiLog apiLog;

  /**
   * Both fields are set here and never reassigned, so every call on this instance uses the same
   * host, token and log.
   */
  public GitlabAPITraceable(String host, String token) {
    this.api = GitlabAPI.connect(host, token);
    apiLog = new RemoteSystemApiLog();
  }

  // --------------------------------------------------------------- traceable methods ---

  @Override
  public GitlabProject getProject(Serializable projectPath) throws IOException {
    GitlabProject response = api.getProject(projectPath);
    // Saved under the project path or id exactly as given, with template "%s/project"; this call
    // is not written to apiLog.
    save(response, projectPath, "%s/project");
    return response;
  }

  @Override
  public List<GitlabProject> getMembershipProjects() throws IOException {
    // Pass-through: nothing is logged or saved for the membership project list.
    return api.getMembershipProjects();
  }

  /* COMMITS */
  @Override
  public GitlabCommit getCommit(Serializable projectId, String commitHash) throws IOException {
    GitlabCommit response = api.getCommit(projectId, commitHash);
    // Logged only after the call returns, so a call that throws leaves no log entry; e.g. project
    // 42 and hash abc1 log "/projects/42/repository/commits/abc1".
    apiLog.logApiCall("/projects/" + projectId + "/repository/commits/" + commitHash);
    save(response, projectId, commitHash, "%s/commits/%s");
    return response;
  }

  @Override
  public List<GitlabCommit> getCommits(String projectId, String branch, String filePath)
      throws IOException {
    // Passes null for the library's second parameter and the branch as the reference; a null
    // branch or filePath is concatenated as the text "null" into the logged path.
    List<GitlabCommit> response = api.getCommits(projectId, null, branch, filePath);
    apiLog.logApiCall(
        "/projects/" + projectId + "/repository/commits?ref_name=" + branch + "&path=" + filePath);
    save(response, projectId, branch, filePath, "%s/commits/%s/%s");
    return response;
  }

  @Override
  public GitlabCommitComparison compareCommits(Serializable projectId, String start, String end)
      throws IOException {
    GitlabCommitComparison response = api.compareCommits(projectId, start, end);
    apiLog.logApiCall(
        "/projects/" + projectId + "/repository/compare?from=" + start + "&to=" + end);
    // Saved with the start and end refs as the last two template values, e.g. start v1 and end v2
    // with "%s/commits/compare/%s/%s".
    save(response, projectId, start, end, "%s/commits/compare/%s/%s");
    return response;
  }


  /* MERGE REQUESTS */
  @Override
  public List<GitlabMergeRequest> getMergeRequests(Serializable projectId) {
    // Pass-through; unlike the other reads, this one declares no IOException.
    return api.getMergeRequests(projectId);
  }

  @Override
  public GitlabMergeRequest getMergeRequest(Serializable projectId, int mergeRequestId)
      throws IOException {
    GitlabMergeRequest response = api.getMergeRequest(projectId, mergeRequestId);
    // The int id is boxed into the Object slot of save and fills the second %s of the template.
    save(response, projectId, mergeRequestId, "%s/request/merge/%s");
    return response;
  }

  @Override
  public GitlabMergeRequest getMergeRequestByIid(Serializable projectId, Integer mergeRequestId)
      throws IOException {
    // Pass-through, unlike getMergeRequest: the result is neither logged nor saved.
    return api.getMergeRequestByIid(projectId, mergeRequestId);
  }

  @Override
  public List<GitlabCommit> getMergeRequestCommits(Serializable projectId, int mergeRequestId)
      throws IOException {
    // Makes two remote requests, first fetching the merge request and then its commits; if the
    // first fails, no commits are requested, and only the commit list is saved.
    List<GitlabCommit> response = api.getCommits(api.getMergeRequest(projectId, mergeRequestId));
    save(response, projectId, mergeRequestId, "%s/request/merge/%s/commits");
    return response;
  }


  @Override
  public GitlabMergeRequest updateMergeRequest(Serializable projectId, Integer mergeRequestId,
      String targetBranch, Integer assigneeId, String title, String description, String stateEvent, String labels) throws IOException {
    // Pass-through with arguments in the same order; null values go to the library as they are and
    // nothing is logged.
    return api
        .updateMergeRequest(projectId, mergeRequestId, targetBranch, assigneeId, title, description, stateEvent, labels);
  }

  @Override
  public GitlabMergeRequest acceptMergeRequest(Serializable projectId, Integer mergeRequestIId, String mergeCommitMessage) throws IOException {
    return api.acceptMergeRequest(projectId, mergeRequestIId, mergeCommitMessage);
  }


  /* BRANCHES */

  @Override
  public GitlabBranch getBranch(Serializable projectId, String branchName) throws IOException {
    return api.getBranch(projectId, branchName);
  }


  /* OTHER */
  @Override
  public void deleteBranch(Serializable projectId, String branchName) throws IOException {
    api.deleteBranch(projectId, branchName);
  }

  @Override
  public GitlabRepositoryFile getRepositoryFile(GitlabProject project, String path, String ref)
      throws IOException {
    GitlabRepositoryFile response = api.getRepositoryFile(project, path, ref);
    apiLog.logApiCall("/projects/" + project.getId() + "/repository/files/" + path + "?ref=" + ref);
    // Logged with the numeric project id but saved under the path with namespace, so log and
    // payload name identify the project differently; e.g. path src/App.java and ref main fill the
    // last two values of "%s/files/%s/commit/%s".
    save(response, project.getPathWithNamespace(), path, ref, "%s/files/%s/commit/%s");
    return response;
  }

  @Override
  public byte[] getRawFileContent(Serializable projectId, String ref, String filePath)
          throws IOException {
    // Only FileNotFoundException is caught; other IOExceptions propagate without being logged or
    // saved.
    try {
      byte[] response = api.getRawFileContent(projectId, ref, filePath);
      apiLog.logApiCall("/projects/" + projectId + "/repository/files/" + filePath +
              "/raw?ref=" + ref);
      // Raw bytes are stored directly through saveBytesToFile, not converted to JSON as in the
      // save overloads.
      if (saveData) {
        String fileName = FileNameUtil.buildFileName(
            "%s/file/content/%s/%s", projectId, ref, filePath);
        TestPayloadsHelper.getInstance().saveBytesToFile(fileName, response, RemoteSystemToken.GITLAB);
      }
      return response;
    } catch (FileNotFoundException e) {
      // The same file name as a successful read receives an empty byte array, so the stored
      // payloads also record that the file was missing; nothing is logged in this case.
      if (saveData) {
        String fileName = FileNameUtil.buildFileName(
            "%s/file/content/%s/%s", projectId, ref, filePath);
        TestPayloadsHelper.getInstance().saveBytesToFile(fileName, new byte[0], RemoteSystemToken.GITLAB);
      }
      // Rethrown unchanged so callers still see the missing file.
      throw e;
    }
  }

  @Override
  public List<GitlabProjectHook> getProjectHooks(Serializable projectId) throws IOException {
    return api.getProjectHooks(projectId);
  }

  @Override
  public GitlabProjectHook addProjectHook(Serializable projectId, String hookUrl, boolean push_events,
      boolean issues_events, boolean merge_requests_events, boolean note_events,
      boolean tag_push_events, boolean enable_ssl_verification, String token)
      throws IOException {
    // Pass-through; the hook token and event flags go to the library unchanged and nothing is
    // logged, so the token never reaches apiLog.
    return api
        .addProjectHook(projectId, hookUrl, push_events, issues_events, merge_requests_events,
            note_events, tag_push_events, enable_ssl_verification, token);
  }

  @Override
  public void deleteProjectHook(GitlabProjectHook hook) throws IOException {
    api.deleteProjectHook(hook);
  }

  @Override
  public List<GitlabGroupMember> getGroupMembers(Integer groupId) throws IOException {
    return api.getGroupMembers(groupId);
  }

  @Override
  public GitlabCommitStatus createCommitStatus(Serializable projectID, String sha, String status,
      String ref, String name, String targetUrl, String description) throws IOException {
    // Pass-through; results of write calls in this class are never saved or logged.
    return api.createCommitStatus(projectID, sha, status, ref, name, targetUrl, description);
  }

  @Override
  public List<GitlabCommitStatus> getCommitStatuses(Serializable projectId, String sha)
      throws IOException {
    return api.getCommitStatuses(projectId, sha);
  }

  @Override
  public CommitComment createCommitComment(Serializable projectId, String sha, String note,
      String file, String line, String lineType) throws IOException {
    return api.createCommitComment(projectId, sha, note, file, line, lineType);
  }

  @Override
  public List<GitlabNote> getNotes(GitlabMergeRequest request) throws IOException {
    return api.getNotes(request);
  }

  @Override
  public GitlabNote createNote(GitlabMergeRequest request, String body) throws IOException {
    return api.createNote(request, body);
  }

  // -------------------------------------------------------------------------- serialization ---


  public void save(Object response, Object projectName, String template) throws IOException {
    // Checked first so that, when disabled, no serialization runs and no exception from it can
    // occur.
    if (saveData) {
      // Serializing before the name is built means a response that cannot be serialized fails the
      // API method even though the remote request already succeeded.
      String json = RemoteSystemUtil.MAPPER.writeValueAsString(response);
      String fileName = FileNameUtil.buildFileName(template, projectName);

      // Any failure while writing also propagates as IOException out of the calling API method.
      TestPayloadsHelper.getInstance().saveJsonToFile(fileName, json, RemoteSystemToken.GITLAB);
    }
  }


  /**
   * Two-value variant; the parameter names are generic slots, e.g. getMergeRequest passes the
   * merge request id as commitHash.
   */
  public void save(Object response, Object projectName, Object commitHash, String template)
      throws IOException {
    if (saveData) {
      String json = RemoteSystemUtil.MAPPER.writeValueAsString(response);
      String fileName = FileNameUtil.buildFileName(template, projectName, commitHash);

      TestPayloadsHelper.getInstance().saveJsonToFile(fileName, json, RemoteSystemToken.GITLAB);
    }
  }

  /**
   * Three-value variant used by getCommits, compareCommits and getRepositoryFile; the values go to
   * FileNameUtil in the order given, which has to match the order of %s in the template.
   */
  public void save(Object response, Object projectName, Object commitHash, Object filename,
      String template) throws IOException {
    if (saveData) {
      String json = RemoteSystemUtil.MAPPER.writeValueAsString(response);
      String fileName = FileNameUtil.buildFileName(template, projectName, commitHash, filename);

      TestPayloadsHelper.getInstance().saveJsonToFile(fileName, json, RemoteSystemToken.GITLAB);
    }
  }
}

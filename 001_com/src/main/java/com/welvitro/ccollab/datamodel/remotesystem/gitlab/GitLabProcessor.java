/*
 * Handles GitLab webhook bodies: it parses merge request, push and comment payloads, routes each
 * merge request or comment event to the matching base-class handler, and supplies the
 * GitLab-specific pieces that the base processor calls back into. Commits are gathered through the
 * GitLab API as a map from each hash to its first parent, and processCommits turns that map into
 * commit records with their changed files, recursing into submodule changes. getCommitFileInfos
 * then loads the current and previous content of each file. The constructor resolves the remote
 * system and its config, and the API client and both services are built from that config, so it
 * must run before anything else.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.remotesystem.PrWebhookProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileContent;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileInfo;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileStatus;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemComment;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommentPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequestPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPushPayload;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain.GitLabBasePayload;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain.GitLabComment;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain.GitLabCommentPayload;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain.GitLabCommitInfo;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain.GitLabMergeRequest;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain.GitLabMergeRequestPayload;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain.GitLabPushPayload;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain.GitLabRepository;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.service.GitLabApiService;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.service.GitLabService;
import com.welvitro.ccollab.datamodel.remotesystem.rsLog.RemoteSystemLog;
import com.welvitro.logging.LogLevel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.gitlab.api.GitlabAPIException;
import org.gitlab.api.models.GitlabCommit;
import org.gitlab.api.models.GitlabCommitComparison;
import org.gitlab.api.models.GitlabCommitDiff;
import org.gitlab.api.models.GitlabProject;

public class GitLabProcessor extends PrWebhookProcessor {

    /**
     * Candidate locations of the code owners file, returned as-is by getCodeOwnersFilePaths.
     */
    private static final List<String> CODEOWNERS_PATHS = Arrays.asList("CODEOWNERS", "docs/CODEOWNERS", ".gitlab/CODEOWNERS");

    /**
     * Shared with apiService and remoteSystemService, which get this same instance in the
     * constructor.
     */
    private AbstractGitlabApi api;

    /**
     * The body is parsed once only to read the repository URI, which selects the remote system.
     * The order matters: config comes from that system, and the API client needs the host and API
     * token from config. Both services then wrap that client.
     */
    public GitLabProcessor(Engine engine, String body) throws IOException {
        this.token = RemoteSystemToken.GITLAB;
        GitLabBasePayload payload = MAPPER.readValue(body, GitLabBasePayload.class);
        this.remoteSystem = getRemoteSystem(engine, payload.getRepository().getRepoUri());
        this.config = (GitLabConfig) remoteSystem.getJsonConfig();
        this.api = new GitlabAPITraceable(getConfig().getHost(), ((GitLabConfig) config).getApiToken());
        this.apiService = new GitLabApiService(remoteSystem, api);
        this.remoteSystemService = new GitLabService(engine, remoteSystem, api);
        this.engine = engine;
    }

    /**
     * Only this field is replaced; apiService and remoteSystemService keep the instance they were
     * given in the constructor.
     */
    public void setApi(AbstractGitlabApi api) {
        this.api = api;
    }

    private Serializable getProjectId() {
        return getConfig().getProjectId();
    }

    private GitLabConfig getConfig() {
        return (GitLabConfig) config;
    }

    public GitLabApiService getApiService() {
        return (GitLabApiService) apiService;
    }

    /**
     * With no secret configured, the check passes only when the incoming secret is also empty or
     * null. Otherwise the UTF-8 bytes are compared with MessageDigest.isEqual, whose running time
     * does not depend on where the arrays first differ.
     */
    public boolean isSecure(String secret) {
        String expected = getConfig().getSecretToken();
        if (StringUtils.isEmpty(expected)) {
            return StringUtils.isEmpty(secret);
        }
        if (secret == null) {
            return false;
        }
        return MessageDigest.isEqual(secret.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A payload that cannot be parsed is logged and dropped. Each branch needs both the state and
     * the action to agree, so for example state MERGED with action MERGE closes the review, while
     * OPENED with UPDATE falls through to the last test. Events matching no pair are ignored.
     */
    public void processPullRequest(String body) {
        GitLabMergeRequestPayload payload;
        try {
            payload = (GitLabMergeRequestPayload) getPullRequestPayload(body);
        } catch (IOException e) {
            log.error("Cannot parse GitLab pull request payload");
            log.error(e.getMessage(), e);
            return;
        }
        GitLabMergeRequest mergeRequest = payload.getMergeRequest();
        if (GitLabMergeRequest.MergeRequestState.OPENED.equals(mergeRequest.getState())
                && GitLabMergeRequest.MergeRequestAction.OPEN.equals(mergeRequest.getMergeRequestAction())) {
            processPullRequestCreate(body);
        } else if ((GitLabMergeRequest.MergeRequestState.CLOSED.equals(mergeRequest.getState())
                && GitLabMergeRequest.MergeRequestAction.CLOSE.equals(mergeRequest.getMergeRequestAction()))
                || (GitLabMergeRequest.MergeRequestState.MERGED.equals(mergeRequest.getState())
                && GitLabMergeRequest.MergeRequestAction.MERGE.equals(mergeRequest.getMergeRequestAction()))) {
            processPullRequestClose(body);
        } else if (GitLabMergeRequest.MergeRequestState.OPENED.equals(mergeRequest.getState())
                && GitLabMergeRequest.MergeRequestAction.REOPEN.equals(mergeRequest.getMergeRequestAction())) {
            processPullRequestReopen(body);
        } else if (GitLabMergeRequest.MergeRequestAction.UPDATE.equals(mergeRequest.getMergeRequestAction())
                && body.contains("\"oldrev\":")) {
            processPullRequestUpdate(body);
        }
    }

    @Override
    protected List<String> getCodeOwnersFilePaths() {
        return CODEOWNERS_PATHS;
    }

    /**
     * Reads the file at the given branch from the configured project. If the API call fails with
     * ExecutionException, the base class implementation is used instead.
     */
    @Override
    protected String loadFile(String sourceBranch, String path) {
        try {
            byte[] rawFileContent = apiService.getContent(sourceBranch, path, getProjectId(), null).getContent();
            return new String(rawFileContent, StandardCharsets.UTF_8);
        } catch (ExecutionException e) {
            return super.loadFile(sourceBranch, path);
        }
    }

    /**
     * Only commit and merge request comment types are handled; other types and unparsable bodies
     * are dropped, the latter with an error log.
     */
    public void processCommentCreate(String body) {
        GitLabCommentPayload commentPayload;
        try {
            commentPayload = (GitLabCommentPayload) getCommentPayload(body);
        } catch (Exception e) {
            log.error("Cannot parse GitLab comment payload");
            return;
        }
        GitLabComment comment = (GitLabComment) commentPayload.getComment();
        if (GitLabComment.CommentType.COMMIT.equals(comment.getType())) {
            processCommitCommentCreate(body);
        } else if (GitLabComment.CommentType.MERGE_REQUEST.equals(comment.getType())) {
            processPullRequestCommentCreate(body);
        }
    }

    /**
     * A reopened merge request is synced through the same path as an update event.
     */
    @Override
    protected void syncReviewWithReopenedPR(Engine engine, String body) {
        processPullRequestUpdate(body);
    }

    @Override
    protected RemoteSystemPushPayload getPushPayload(String body) throws IOException {
        return MAPPER.readValue(body, GitLabPushPayload.class);
    }

    @Override
    protected RemoteSystemPullRequestPayload getPullRequestPayload(String body) throws IOException {
        return MAPPER.readValue(body, GitLabMergeRequestPayload.class);
    }

    @Override
    protected RemoteSystemCommentPayload getCommentPayload(String body) throws IOException {
        return MAPPER.readValue(body, GitLabCommentPayload.class);
    }

    @Override
    protected String getDefaultBranch(RemoteSystemPullRequestPayload payload) {
        return ((GitLabRepository) payload.getRepository()).getDefaultBranch();
    }

    /**
     * The push payload carries only the repository URL, so the full repository name is derived
     * from it and the project is fetched from the API to read its default branch.
     */
    @Override
    protected String getDefaultBranch(RemoteSystemPushPayload payload) throws IOException {
        String repoUrl = ((GitLabRepository) payload.getRepository()).getUrl();
        String repoFullName = new GitLabUrlConverter(repoUrl).getRepoFullName();
        return api.getProject(repoFullName).getDefaultBranch();
    }

    @Override
    protected String getPrMergeMessage() {
        return "Merge branch";
    }

    /**
     * The base check runs first; a push that the payload marks as creating a new directory then
     * also fails, with an exception logged at info level.
     */
    @Override
    protected void checkNotEmptyPush(List<? extends RemoteSystemCommit> commits,
                                     String branch,
                                     RemoteSystemPushPayload rsPayload) throws RemoteSystemIntegrationException {
        super.checkNotEmptyPush(commits, branch, rsPayload);
        GitLabPushPayload payload = (GitLabPushPayload) rsPayload;
        if (payload.isNewDirCommit()) {
            throw new RemoteSystemIntegrationException("Omitting new directory creation for repo " + remoteSystem.getRepo(), LogLevel.INFO);
        }
    }

    /**
     * Has no body, so no commits check is made for merge requests here.
     */
    @Override
    protected void checkNotEmptyPR(List<? extends RemoteSystemCommit> commits, int pullRequestId, RemoteSystemLog rsLog) {
    }

    /**
     * Compares texts exactly against every comment already in the review, so two different remote
     * comments with the same text count as one.
     */
    @Override
    protected boolean isCommentDuplicated(Review review, RemoteSystemComment comment) {
        for (Comment reviewComment : review.getComments()) {
            if (reviewComment.getText().equals(comment.getText())) {
                log.info("Duplicated call - comment with text '" + comment.getText() + "' already exists in review #" + review.getId());
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getEmptyReviewComment() {
        return "Currently there are no changes in Merge request tied to this review. Review will be updated when commits are pushed to Merge request.";
    }

    @Override
    protected RemoteSystemPullRequest getPullRequest(int pullRequestId) throws IOException {
        return GitLabMergeRequest.from(api.getMergeRequest(getProjectId(), pullRequestId));
    }

    /**
     * Example: a push with commits A, B, C gives from = first parent of A and to = C. The
     * comparison between them supplies the full commit list, and each commit is mapped to its
     * first parent before processing. An empty push returns an empty list without any API call.
     */
    @Override
    protected List<? extends RemoteSystemCommit> getCommits(RemoteSystemPushPayload rsPayload) throws ExecutionException {
        Serializable projectId = getProjectId();

        List<GitLabPushPayload.Commit> payloadCommits = ((GitLabPushPayload) rsPayload).getCommits();
        if (payloadCommits.isEmpty()) {
            return new ArrayList<>();
        }
        String from = getApiService().getCommit(projectId, payloadCommits.get(0).getId()).getParentIds().get(0);
        String to = Iterables.getLast(payloadCommits).getId();

        List<GitlabCommit> commits = getApiService().getCommitComparison(from, to, projectId).getCommits();
        LinkedHashMap<String, String> hashAndParent = new LinkedHashMap<>(commits.size());
        for (GitlabCommit commit : commits) {
            hashAndParent.put(commit.getId(), commit.getParentIds().get(0));
        }
        return processCommits(hashAndParent, projectId, false, null);
    }

    /**
     * Each commit's parent is taken to be the next commit in the list, for example [C, B, A] gives
     * C to B and B to A. The last commit has no following entry, so its first parent is fetched.
     */
    @Override
    protected List<? extends RemoteSystemCommit> getPullRequestCommits(String repo, int pullRequestId)
            throws IOException, ExecutionException {
        Serializable projectId = getProjectId();
        List<GitlabCommit> commits = api.getMergeRequestCommits(projectId, pullRequestId);
        if (commits.isEmpty()) {
            return new ArrayList<>();
        }
        LinkedHashMap<String, String> hashAndParent = new LinkedHashMap<>(commits.size());
        for (int i = 0; i < commits.size() - 1; i++) {
            hashAndParent.put(commits.get(i).getId(), commits.get(i + 1).getId());
        }
        // the parent of the last commit is fetched separately
        String lastCommit = Iterables.getLast(commits).getId();
        hashAndParent.put(lastCommit, getApiService().getCommit(projectId, lastCommit).getParentIds().get(0));
        return processCommits(hashAndParent, projectId, false, null);
    }

    /**
     * Walks the entries in reverse insertion order, and for each hash compares it against its
     * parent to get the commit and its diffs. commitToDate caches authored dates by hash, so a
     * parent that was already handled needs no extra API call. Submodule commits found in the
     * diffs are added to the result before the commit that moved the submodule pointer.
     */
    private List<GitLabCommitInfo> processCommits(LinkedHashMap<String, String> hashAndParent,
                                                  Serializable project,
                                                  boolean isSubmoduleCommit,
                                                  String defaultAuthor) throws ExecutionException {
        List<GitLabCommitInfo> result = new ArrayList<>(hashAndParent.size());
        Map<String, Date> commitToDate = new HashMap<>(hashAndParent.size() + 1);
        List<Map.Entry<String, String>> entries = new ArrayList<>(hashAndParent.entrySet());
        Collections.reverse(entries);
        for (Map.Entry<String, String> entry : entries) {
            GitlabCommitComparison commitComparison
                    = getApiService().getCommitComparison(entry.getValue(), entry.getKey(), project);
            GitlabCommit apiCommit = commitComparison.getCommit();

            List<GitlabCommitDiff> diffs = commitComparison.getDiffs();
            // A commit whose only change is a .gitkeep file is treated as creating a directory and
            // left out of the result.
            if (diffs.size() == 1 && diffs.get(0).getNewPath().endsWith(".gitkeep")) {
                log.info("Omitting new directory creation commit for repo " + config.getRepoUri());
                continue;
            }
            for (GitlabCommitDiff diff : diffs) {
                // A submodule diff is followed only when both the old and the new pointer hashes
                // can be read from the diff text.
                if (isSubmodule(diff) && StringUtils.isNotEmpty(getSubmoduleBase(diff)) && StringUtils.isNotEmpty(getSubmoduleHead(diff))) {
                    try {
                        // The submodule project is taken to be in the same namespace as this one.
                        // For example, project "group/app" with submodule path "lib" gives
                        // "group/lib".
                        String submoduleProject = ((String) project).split("/")[0] + "/" + diff.getNewPath();
                        GitlabCommitComparison submoduleComparison = api.compareCommits(submoduleProject, getSubmoduleBase(diff), getSubmoduleHead(diff));
                        List<GitlabCommit> submoduleCommits = submoduleComparison.getCommits();
                        if (CollectionUtils.isEmpty(submoduleCommits)) {
                            log.warn("Submodule commits are unavailable, cannot process them");
                            // Moves on to the next diff of the outer commit.
                            continue;
                        }
                        LinkedHashMap<String, String> submoduleHashAndParent = Maps.newLinkedHashMapWithExpectedSize(submoduleCommits.size());
                        for (GitlabCommit commit : submoduleCommits) {
                            submoduleHashAndParent.put(commit.getId(), commit.getParentIds().get(0));
                        }
                        // Recurses with the submodule flag set, and passes this commit's author as
                        // the fallback author for the submodule commits.
                        result.addAll(processCommits(submoduleHashAndParent, submoduleProject, true, apiCommit.getAuthorName()));
                    } catch (FileNotFoundException e) {
                        log.warn("Submodule commits are unavailable, cannot process them");
                    } catch (Exception e) {
                        log.error("Cannot process submodule commit", e);
                    }
                }
            }
            commitToDate.put(apiCommit.getId(), apiCommit.getAuthoredDate());
            GitLabCommitInfo commit = new GitLabCommitInfo();
            commit.setHash(apiCommit.getId());
            commit.setDate(apiCommit.getAuthoredDate());
            commit.setCommitDate(apiCommit.getCommittedDate());
            commit.setMessage(apiCommit.getMessage());
            commit.setUrl(getConfig().getHost() + "/" + project + "/commit/" + apiCommit.getId());
            // Exactly two parents marks a merge commit.
            commit.setMerge(apiCommit.getParentIds().size() == 2);
            commit.setAuthorName(apiCommit.getAuthorName());
            commit.setAuthorEmail(apiCommit.getAuthorEmail());
            commit.setSubmoduleCommit(isSubmoduleCommit);
            commit.setSubmoduleRepo(isSubmoduleCommit ? (String) project : "");
            // author email can be the same, but user's name different
            if (isSubmoduleCommit && (engine.userByLogin(commit.getAuthorName()) == null
                    || engine.userByEmail(commit.getAuthorEmail(), true) == null)) {
                commit.setAuthorName(defaultAuthor);
            }
            if (!apiCommit.getParentIds().isEmpty()) {
                commit.setParentHashes(apiCommit.getParentIds());
                List<Date> parentDates = new ArrayList<>(2);
                // The index is advanced inside the body. Parent dates come from the cache when
                // present, otherwise from the parent commit's creation date, which is then cached.
                for (int i = 0; i < apiCommit.getParentIds().size(); ) {
                    String parentHash = apiCommit.getParentIds().get(i++);
                    Date parentDate = commitToDate.get(parentHash);
                    if (parentDate == null) {
                        parentDate = getApiService().getCommit(project, parentHash).getCreatedAt();
                        commitToDate.put(parentHash, parentDate);
                    }
                    parentDates.add(parentDate);
                }
                commit.setParentDates(parentDates);
            }
            commit.addFiles(toFiles(diffs));
            result.add(commit);
        }
        return result;
    }

    /**
     * Submodule pointer diffs produce no file entry. A rename becomes two entries, the old path as
     * REMOVED followed by the new path as ADDED. The flags are checked in order new, deleted,
     * renamed, so the first match decides the status.
     */
    private List<GitLabCommitInfo.File> toFiles(List<GitlabCommitDiff> diffs) {
        List<GitLabCommitInfo.File> files = new ArrayList<>();
        for (GitlabCommitDiff diff : diffs) {
            if (isSubmodule(diff)) {
                continue;
            }
            GitLabCommitInfo.File file = new GitLabCommitInfo.File();
            file.setName(diff.getNewPath());
            if (diff.getNewFile()) {
                file.setStatus(FileStatus.ADDED);
            } else if (diff.getDeletedFile()) {
                file.setStatus(FileStatus.REMOVED);
            } else if (diff.getRenamedFile()) {
                file.setStatus(FileStatus.ADDED);
                GitLabCommitInfo.File removed = new GitLabCommitInfo.File();
                removed.setName(diff.getOldPath());
                removed.setStatus(FileStatus.REMOVED);
                files.add(removed);
            } else {
                file.setStatus(FileStatus.MODIFIED);
            }
            files.add(file);
        }
        return files;
    }

    /**
     * 160000 is the git file mode of a submodule entry; a match on either the old or the new side
     * counts.
     */
    private boolean isSubmodule(GitlabCommitDiff diff) {
        return "160000".equals(diff.getAMode()) || "160000".equals(diff.getBMode());
    }

    /**
     * Reads the 40-character hash on the first removed "Subproject commit" line of the diff text,
     * or returns an empty string when there is none.
     */
    public String getSubmoduleBase(GitlabCommitDiff diff) {
        Matcher matcher = Pattern.compile("-Subproject commit (.{40})").matcher(diff.getDiff());
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Same as getSubmoduleBase but for the added line, giving the new submodule hash.
     */
    public String getSubmoduleHead(GitlabCommitDiff diff) {
        Matcher matcher = Pattern.compile("\\+Subproject commit (.{40})").matcher(diff.getDiff());
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * The repository namespace is taken from the commit URL, so files of submodule commits are
     * read from the submodule project. ADDED files need only current content, REMOVED only
     * previous content, and MODIFIED both.
     */
    @Override
    protected List<FileInfo> getCommitFileInfos(RemoteSystemCommit rsCommit,
                                                String pullRequestSourceBranch,
                                                RemoteSystemLog rsLog) throws IOException, ExecutionException {
        List<FileInfo> fileInfos = new ArrayList<>();
        GitLabCommitInfo commit = (GitLabCommitInfo) rsCommit;
        String repo = new GitLabUrlConverter(rsCommit.getUrl()).commitUrlToRepoNamespace();
        rsLog.infoNumberOfFiles(commit.getFiles().size(), commit.getHash11());
        for (GitLabCommitInfo.File file : commit.getFiles()) {
            FileContent content = null;
            FileContent prevContent = null;
            String fileName = file.getName();
            String commitHash = commit.getHash();
            String parentHash = commit.getParentHash();
            FileStatus status = file.getStatus();
            switch (status) {
                case ADDED:
                    content = apiService.getContent(commitHash, fileName, repo, rsLog);
                    break;
                case MODIFIED:
                    content = apiService.getContent(commitHash, fileName, repo, rsLog);
                    try {
                        prevContent = apiService.getContent(parentHash, fileName, repo, rsLog);
                    } catch (ExecutionException e) {
                        // Only a missing file in the parent changes the status. Any other
                        // cause is rethrown.
                        if (e.getCause() instanceof FileNotFoundException) {
                            // no previous version in the parent: treat the file as added
                            rsLog.failLoadingFileButThisIsFine(parentHash, fileName);
                            prevContent = new FileContent(new byte[]{});
                            // The file is reported as ADDED with empty previous content.
                            status = FileStatus.ADDED;
                        } else {
                            throw e;
                        }
                    }
                    break;
                case REMOVED:
                    // A merge commit's first parent may not hold the file, so the commit to read
                    // the removed content from is searched for.
                    if (commit.isMerge()) {
                        parentHash = findFileLastCommit(pullRequestSourceBranch, fileName, commit.getParentHashes(), repo, rsLog);
                    }
                    prevContent = apiService.getContent(parentHash, fileName, repo, rsLog);
                    break;
                default:
                    log.error("Unknown status of file " + fileName + " in repo " + repo);
                    continue;
            }
            FileInfo.Builder builder = FileInfo.builder()
                    // new fileName for submodule change: "old-submodule/old-submodule-file"
                    .name(repo.equals(getProjectId()) ? fileName : repo + "/" + fileName)
                    .fileContent(content)
                    .status(status)
                    .prevFileContent(prevContent);
            fileInfos.add(builder.build());
        }
        return fileInfos;
    }

    /**
     * Tries the commits that touched the file on the source branch. If that history is empty, it
     * tries the given parent hashes instead. Finding no commit that still holds the file throws,
     * which stops the file-info build for the whole commit.
     */
    private String findFileLastCommit(String pullRequestSourceBranch,
                                      String fileName,
                                      List<String> parentHashes,
                                      String repo,
                                      RemoteSystemLog rsLog) throws IOException {
        GitlabProject project = api.getProject(getProjectId());

        List<GitlabCommit> fileHistory = api.getCommits(repo, pullRequestSourceBranch, fileName);
        String commit;
        if (!fileHistory.isEmpty()) {
            List<String> fileHistoryHashes = fileHistory.stream().map(GitlabCommit::getId).collect(Collectors.toList());
            commit = findFileLastCommit(project, fileName, fileHistoryHashes, rsLog);
        } else {
            commit = findFileLastCommit(project, fileName, parentHashes, rsLog);
        }
        if (commit.isEmpty()) {
            throw new RemoteSystemIntegrationException("Cannot find any commit which has content of file " + fileName + " in repo " + repo);
        }
        return commit;
    }

    /**
     * Returns the first commit, in list order, at which the file can be read from the project.
     * Each miss is logged, and an empty string means none had it.
     */
    private String findFileLastCommit(GitlabProject project,
                                      String fileName,
                                      List<String> commits,
                                      RemoteSystemLog rsLog) throws IOException {
        for (String commit : commits) {
            try {
                api.getRepositoryFile(project, fileName, commit);
                rsLog.foundFileLastCommit(commit, fileName);
                return commit;
            } catch (FileNotFoundException e) {
                rsLog.commitNotHaveFileContent(commit, fileName);
            }
        }
        return "";
    }

    @Override
    protected String composeReviewCreatedCommentForCommit(Review review) {
        return "Collaborator: a review for this commit was created. [Link to review](" + review.getWebLink() + ")";
    }

    @Override
    protected String composeReviewCreatedCommentForPullRequest(Review review) {
        return "Collaborator: a review for this merge request was created. [Link to review](" + review.getWebLink() + ")";
    }

    /**
     * The ref is taken from the first review relation found for this remote system. Each commit
     * then gets its own status request, so a failure on one commit does not stop the rest.
     */
    @Override
    protected void setStatusCancelled(Review review, Collection<String> commits) {
        String ref = review.getEngine().remoteSystemReviewRelationFind(1, review.getId(), null,
                config.getRemoteSystemId(), null, null, null).get(0).getRef();
        for (String commit : commits) {
            try {
                api.createCommitStatus(getProjectId(), commit, "canceled", ref,
                        "Collaborator", review.getWebLink(), "Commit was removed from review");
            } catch (GitlabAPIException e) {
                // An API error saying the status is already canceled is logged at info level.
                // Other API errors for a commit are logged as errors, and the loop goes on with the
                // next commit.
                if (e.getMessage().contains("Cannot transition status via :enqueue from")) {
                    log.info("Status for commit " + commit + " of GitLab repo " + config.getRepoURI() + " is already 'canceled'");
                } else {
                    log.error("Cannot set commit status for commit " + commit + " for GitLab repo " + config.getRepoURI(), e);
                }
            } catch (IOException e) {
                log.error("Cannot set commit status for commit " + commit + " for GitLab repo " + config.getRepoURI(), e);
            }
        }
    }

    /**
     * Both old and new paths of each diff are added, so a rename contributes two names and an
     * unchanged path is stored once. Any ExecutionException yields an empty set rather than an
     * error.
     */
    @Override
    protected Set<String> getFileNamesForDiff(String newestHash, String oldestHash) {
        try {
            Set<String> fileNames = new HashSet<>();
            GitlabCommitComparison comparison = getApiService().getCommitComparison(oldestHash, newestHash, getProjectId());
            for (GitlabCommitDiff diff : comparison.getDiffs()) {
                fileNames.add(diff.getNewPath());
                fileNames.add(diff.getOldPath());
            }
            return fileNames;
        } catch (ExecutionException e) {
            return Collections.emptySet();
        }
    }
}

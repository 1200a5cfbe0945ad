/*
 * Receives GitHub webhook JSON and turns it into review activity. The constructor reads the
 * payload's repository URI to find the configured remote system, then builds the GitHub API client
 * and the services that share it. isSecure checks the webhook's HMAC-SHA1 signature, and the
 * process methods parse the JSON and hand it to a handler chosen by the event's action. Commit
 * lists for pushes and pull requests come from the compare and pull-request endpoints, with
 * submodule commits appended and parent commit dates filled in. getCommitFileInfos turns each
 * commit's changed files into FileInfo entries carrying current and previous content, using
 * ContentRetriever for blobs over the API size limit and parsing the raw diff when the file list
 * is cut off.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.WorkflowPermissionException;
import com.welvitro.ccollab.datamodel.client.CommentType;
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
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubBasePayload;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubComment;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubCommentPayload;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubCommit;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubCompare;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubFile;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubFileContent;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubPingPayload;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubPullRequestPayload;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubPushPayload;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubRepository;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubTree;
import com.welvitro.ccollab.datamodel.remotesystem.github.service.GitHubApiService;
import com.welvitro.ccollab.datamodel.remotesystem.github.service.GitHubService;
import com.welvitro.ccollab.datamodel.remotesystem.rsLog.RemoteSystemLog;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemService;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteUserMappingServiceImpl;
import com.welvitro.diffs.ByFileDiffChunkReader;
import com.welvitro.diffs.DiffChunk;
import com.welvitro.diffs.DiffParserGit;
import com.welvitro.io.SimpleLineReader;
import com.welvitro.streams.BufferedTypedInputStream;
import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Sets the engine, token, remote system, config and services inherited from PrWebhookProcessor.
 * The private getters below cast config and apiService back to their GitHub types.
 */
public class GitHubProcessor extends PrWebhookProcessor {
    /**
     * Candidate CODEOWNERS locations handed out by getCodeOwnersFilePaths. Arrays.asList gives a
     * fixed-size list, so callers cannot add or remove entries.
     */
    private static final List<String> CODEOWNERS_PATHS = Arrays.asList("CODEOWNERS", "docs/CODEOWNERS",
            ".github/CODEOWNERS");

    /**
     * Client used directly for compare, tree, diff, commit and file-content calls. The constructor
     * builds it from the config's API host and token, and setApi can replace it.
     */
    private GitHubAPI api;

    public GitHubProcessor(Engine engine, String json) throws IOException {
        this.engine = engine;
        this.token = RemoteSystemToken.GITHUB;
        // Only the repository part of the payload is read here, so the base payload type serves
        // for any event.
        GitHubBasePayload payload = MAPPER.readValue(json, GitHubBasePayload.class);

        // The order matters. The remote system must be found before its config can be read. The
        // config must come before the API client, which needs its host and token. The client must
        // come before the services, which are given it.
        remoteSystem = getRemoteSystem(engine, payload.getRepository().getRepoUri());
        config = (GitHubConfig) remoteSystem.getJsonConfig();
        api = GitHubAPI.build(getConfig().getApiHost(), config.getApiToken());
        apiService = new GitHubApiService(remoteSystem, api);
        remoteSystemService = new GitHubService(engine, remoteSystem, api);
        buildStatusProcessor = new GitHubBuildStatusProcessor(engine, remoteSystem);
    }

    /**
     * Replaces the client in this class and in the build status processor. apiService and
     * remoteSystemService are not given the new client.
     */
    public void setApi(GitHubAPI api) {
        this.api = api;
        ((GitHubBuildStatusProcessor) buildStatusProcessor).setApi(api);
    }

    @Override
    public void setRemoteSystemService(RemoteSystemService service) {
        remoteSystemService = service;
    }

    /**
     * The cast holds because the constructor stores the remote system's config as a GitHubConfig.
     */
    private GitHubConfig getConfig() {
        return (GitHubConfig) config;
    }

    private GitHubApiService getApiService() {
        return (GitHubApiService) apiService;
    }

    /**
     * Returns true when the signature matches an HMAC-SHA1 of the JSON keyed by the configured
     * secret. An unsigned payload is accepted only when no secret is configured. A signed payload
     * is rejected and logged when no secret is configured. So the signature and the secret must
     * both be present or both be absent.
     */
    public boolean isSecure(String json, String signature) throws RemoteSystemIntegrationException {
        String secretToken = getConfig().getSecretToken();
        if (StringUtils.isEmpty(signature)) {
            return StringUtils.isEmpty(secretToken);
        }

        try {
            if (StringUtils.isEmpty(secretToken)) {
                log.error("Secret token is not configured for GitHub repo " + config.getRepoUri());
                return false;
            }
            // Both the secret and the payload are encoded as UTF-8, so the JSON string must match
            // what was signed character for character. Any reformatting changes the digest.
            SecretKeySpec signingKey =
                    new SecretKeySpec(secretToken.getBytes(StandardCharsets.UTF_8), "HmacSHA1");

            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            byte[] encodedJson = mac.doFinal(json.getBytes(StandardCharsets.UTF_8));

            // The expected value is "sha1=" followed by 40 lowercase hex digits for the 20-byte
            // digest. MessageDigest.isEqual compares the whole arrays and returns false when their
            // lengths differ.
            return MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8),
                    ("sha1=" + toHexString(encodedJson)).getBytes(StandardCharsets.UTF_8));

        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // The original exception is not attached, so only this message reaches the caller.
            throw new RemoteSystemIntegrationException("Failed to validate payload with secret token");
        }
    }

    /**
     * Formats each byte as two lowercase hex digits. Formatter treats a negative byte as unsigned,
     * so the bytes 0x0a and (byte) 0xff become "0aff".
     */
    private String toHexString(byte[] bytes) {
        try (Formatter formatter = new Formatter()) {
            for (byte b : bytes) {
                formatter.format("%02x", b);
            }
            return formatter.toString();
        }
    }

    /**
     * Parses the JSON here only to read the action, and each handler parses it again. A parse
     * failure is logged and the event is dropped.
     */
    public void processPullRequest(final String json) {
        GitHubPullRequestPayload payload;
        try {
            payload = (GitHubPullRequestPayload) getPullRequestPayload(json);
        } catch (IOException e) {
            log.error("Cannot parse GitHub pull request payload");
            log.error(e.getMessage(), e);
            return;
        }

        switch (payload.getAction()) {
            case OPENED:
                processPullRequestCreate(json);
                break;
            case SYNCHRONIZE:
                processPullRequestUpdate(json);
                break;
            case CLOSED:
                processPullRequestClose(json);
                break;
            case REOPENED:
                processPullRequestReopen(json);
                break;
            case EDITED:
                processPullRequestEdit(json);
                break;
            // Any other action is ignored.
            default:
        }
    }

    /**
     * Follows the same pattern as processPullRequest. Only the created and edited comment actions
     * reach a handler. Other actions are ignored, and unparseable JSON is logged and dropped.
     */
    public void processPullRequestComment(final String json) {
        GitHubCommentPayload payload;
        try {
            payload = (GitHubCommentPayload) getCommentPayload(json);
        } catch (IOException e) {
            log.error("Cannot parse GitHub pull request comment payload");
            log.error(e.getMessage(), e);
            return;
        }

        switch (payload.getAction()) {
            case CREATED:
                processPullRequestCommentCreate(json);
                break;
            case EDITED:
                processPullRequestCommentEdit(json);
                break;
            default:
        }
    }

    /**
     * Only logs that a ping arrived. The repository lookup changes the log text but nothing else,
     * and parse errors are logged rather than thrown.
     */
    public void processPing(final String json) {
        try {
            GitHubPingPayload payload = getPingPayload(json);
            RemoteSystemRepository repo = payload.getRepository();
            String repoUri = repo.getRepoUri();
            RemoteSystem remoteSystem = engine.remoteSystemByRepo(repoUri);
            log.info("Webhook ping for GitHub repo " + repoUri + " was received"
                    + (remoteSystem == null ? " but remote system is not configured." : "."));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Mirrors an edit of a pull request description into the review. It finds the review for the
     * pull request, then rewrites the first remote-system comment whose text contains the old
     * description. Permission errors are logged at info, integration errors at their own log level
     * and anything else at error, so no exception leaves this method.
     */
    public void processPullRequestEdit(final String json) {
        Review review = null;
        try {
            GitHubPullRequestPayload payload = (GitHubPullRequestPayload) getPullRequestPayload(json);
            RemoteSystemPullRequest pullRequest = initPullRequest(payload);
            checkCollaboratorComment(payload.getOldDescription(), pullRequest.getId());
            review = findReviewForPullRequest(pullRequest.getHumanReadableId(), pullRequest.getSourceBranch());

            for (Comment comment : review.getComments()) {
                if (CommentType.REMOTE_SYSTEM.equals(comment.getType()) &&
                        StringUtils.isNotEmpty(payload.getOldDescription()) &&
                        comment.getText().contains(payload.getOldDescription().replace("…", ""))) {
                    // The redaction is made as the local user mapped from the webhook sender's
                    // name.
                    User user = new RemoteUserMappingServiceImpl(engine).getUserOrAdmin(
                            Collections.singletonList(payload.getSenderName()), remoteSystem);
                    Workflow.redactComment(user, comment, pullRequest.getDescription());
                    // The review is refreshed so it reflects the changed comment. The break stops
                    // at the first match, so at most one comment changes per event.
                    review.refresh();
                    break;
                }
            }
        } catch (WorkflowPermissionException e) {
            log.info("Cannot edit comment with pull request description, " + review + ": " + e.getMessage());
        } catch (RemoteSystemIntegrationException e) {
            e.getLogLevel().log(log, e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Works like processPullRequestEdit, with two differences: a comment matches only when its
     * whole text equals the old comment body, and the new text is the payload comment's body.
     */
    public void processPullRequestCommentEdit(final String json) {
        Review review = null;
        try {
            GitHubCommentPayload payload = (GitHubCommentPayload) getCommentPayload(json);
            RemoteSystemPullRequest pullRequest = payload.getPullRequest();
            checkCollaboratorComment(payload.getOldComment(), pullRequest.getId());
            review = findReviewForPullRequest(pullRequest.getHumanReadableId(), pullRequest.getSourceBranch());

            for (Comment comment : review.getComments()) {
                if (CommentType.REMOTE_SYSTEM.equals(comment.getType())) {
                    // This is exact equality, so a remote-system comment that differs from the old
                    // body even by whitespace is left unchanged.
                    if (comment.getText().equals(payload.getOldComment())) {
                        User user = new RemoteUserMappingServiceImpl(engine).getUserOrAdmin(Collections.singletonList(payload.getUsername()), remoteSystem);
                        Workflow.redactComment(user, comment, payload.getComment().getText());
                        review.refresh();
                        break;
                    }
                }
            }
        } catch (WorkflowPermissionException e) {
            log.info("Cannot edit pull request comment, " + review + ": " + e.getMessage());
        } catch (RemoteSystemIntegrationException e) {
            e.getLogLevel().log(log, e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    protected GitHubPingPayload getPingPayload(String json) throws IOException {
        return MAPPER.readValue(json, GitHubPingPayload.class);
    }

    /**
     * Returns null both when the API gives no content and when the call throws IOException, so
     * callers cannot tell the two cases apart.
     */
    @Override
    public String loadFile(String commitHash, String filePath) {
        try {
            GitHubFileContent fileContent = api.getFileContent(config.getRepoName(), filePath, commitHash);
            return fileContent == null ? null : fileContent.getContentString();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected List<String> getCodeOwnersFilePaths() {
        return CODEOWNERS_PATHS;
    }

    @Override
    protected RemoteSystemPushPayload getPushPayload(String json) throws IOException {
        return MAPPER.readValue(json, GitHubPushPayload.class);
    }

    @Override
    protected RemoteSystemPullRequestPayload getPullRequestPayload(String json) throws IOException {
        return MAPPER.readValue(json, GitHubPullRequestPayload.class);
    }

    @Override
    protected RemoteSystemCommentPayload getCommentPayload(String json) throws IOException {
        return MAPPER.readValue(json, GitHubCommentPayload.class);
    }

    /**
     * Both overloads cast the repository to GitHubRepository, so the payload must have been parsed
     * by this class's payload methods.
     */
    @Override
    protected String getDefaultBranch(RemoteSystemPullRequestPayload payload) {
        return ((GitHubRepository) payload.getRepository()).getDefaultBranch();
    }

    @Override
    protected String getDefaultBranch(RemoteSystemPushPayload payload) {
        return ((GitHubRepository) payload.getRepository()).getDefaultBranch();
    }

    /**
     * Prefix of the message GitHub writes into pull request merge commits, returned for the shared
     * webhook logic.
     */
    @Override
    protected String getPrMergeMessage() {
        return "Merge pull request #";
    }

    @Override
    protected RemoteSystemPullRequest getPullRequest(int pullRequestId) throws IOException {
        return api.getPullRequest(config.getRepoName(), pullRequestId);
    }

    /**
     * Builds the commit list for a push by comparing base and head on GitHub. It then fills in
     * parent dates and appends commits from changed submodules.
     */
    @Override
    protected List<? extends RemoteSystemCommit> getCommits(RemoteSystemPushPayload rsPayload) throws IOException, ExecutionException {
        GitHubPushPayload payload = (GitHubPushPayload) rsPayload;
        // An all-zero head hash yields no commits at all.
        if ("0000000000000000000000000000000000000000".equals(payload.getHeadHash())) {
            return Collections.emptyList();
        }
        String baseHash;
        // With an all-zero base hash, the range starts at the parent of the first listed commit,
        // written with Git's ^ suffix. For example, first commit "abc123" gives base "abc123^".
        // With no listed commits there is nothing to compare.
        if ("0000000000000000000000000000000000000000".equals(payload.getBaseHash())) {
            if (payload.getCommits().isEmpty()) {
                return Collections.emptyList();
            } else {
                baseHash = payload.getCommits().get(0).getId() + "^";
            }

        } else {
            baseHash = payload.getBaseHash();
        }
        GitHubCompare compare = api.compare(config.getRepoName(), baseHash, payload.getHeadHash());
        List<GitHubCommit> commits = compare.getCommits();

        // This check must come before fillParentsDates, which reads the first element of the list.
        if (commits.isEmpty()) {
            return Collections.emptyList();
        }

        fillParentsDates(null, commits);

        // Submodule commits go after the main commits, so the main commits keep their compare
        // order at the front of the list.
        List<GitHubCommit> submoduleCommits = getSubmoduleCommits(compare.getFiles());

        commits.addAll(submoduleCommits);

        return commits;
    }

    /**
     * Fetches a pull request's commits. On a 404 it waits three seconds and retries once, since
     * the pull request is known to exist. A second failure, or any other error code, propagates to
     * the caller.
     */
    @Override
    protected List<? extends RemoteSystemCommit> getPullRequestCommits(
            String repo, int pullRequestId) throws IOException, ExecutionException {
        List<GitHubCommit> commits = new ArrayList<>();
        try {
            commits = api.getPullRequestCommits(repo, pullRequestId);
        } catch (GitHubApiException e) {
            if (e.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                log.info("API responded with 404 but we know for sure that there should be something, trying one more time");
                try {
                    // An interrupt only shortens the wait, and the retry still runs.
                    Thread.sleep(3000L);
                } catch (InterruptedException ignored) {
                }
                commits = api.getPullRequestCommits(repo, pullRequestId);
            } else {
                throw e;
            }
        }

        fillParentsDates(null, commits);

        // Submodule changes are detected from the pull request's overall file list, not from its
        // individual commits.
        List<GitHubFile> files = api.getPullRequestFiles(repo, pullRequestId);

        List<GitHubCommit> submoduleCommits = getSubmoduleCommits(files);

        commits.addAll(submoduleCommits);

        return commits;
    }

    /**
     * Handles each changed file that is a submodule with both a base and a head pointer. It reads
     * the submodule URL from the file's content at the recorded commit, resolves it to a
     * repository name, and compares the two pointers in that repository. The returned commits are
     * flagged with the submodule repo and given parent dates from that repo. Authors unknown to
     * the engine are replaced by the author of the main-repo commit recorded on the file.
     */
    private List<GitHubCommit> getSubmoduleCommits(List<GitHubFile> files) {
        List<GitHubCommit> submoduleCommits = new ArrayList<>();
        String repo = config.getRepoName();
        try {
            for (GitHubFile file : files) {
                if (file.isSubmodule() && StringUtils.isNotEmpty(file.submoduleBase()) &&
                        StringUtils.isNotEmpty(file.submoduleHead())) {
                    GitHubFileContent fileContent = api.getFileContent(
                            repo, file.getFilename(), file.getCommitHash());
                    String submoduleUrl = fileContent.getSubmoduleUrl();
                    String submoduleRepo = new GitHubUrlConverter(submoduleUrl).getRepoFullName();
                    GitHubCompare submoduleCompare = api.compare(submoduleRepo,
                            file.submoduleBase(), file.submoduleHead());
                    List<GitHubCommit> commits = submoduleCompare.getCommits();
                    for (GitHubCommit commit : commits) {
                        commit.setSubmoduleCommit(true);
                        commit.setSubmoduleRepo(submoduleRepo);
                    }
                    submoduleCommits.addAll(commits);

                    if (!commits.isEmpty()) {
                        fillParentsDates(submoduleRepo, commits);
                    }

                    String defaultAuthor = api.getCommit(repo, file.getCommitHash()).getAuthorName();
                    fillAuthorsNames(submoduleCommits, defaultAuthor);
                }
            }
        } catch (GitHubApiException e) {
            // Any failure ends the loop but keeps the commits gathered so far. A 404 is logged as
            // a warning and everything else as an error.
            if (e.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                log.warn("Submodule commits are unavailable, cannot process them");
            } else {
                log.error("Cannot process submodule commit", e);
            }
        } catch (Exception e) {
            log.error("Cannot process submodule commit", e);
        }
        return submoduleCommits;
    }

    /**
     * Gives each commit's parents the date of the commit just before it in the list. For [c0, c1,
     * c2], c2's parents get c1's date and c1's parents get c0's date. The first commit's parents
     * have no earlier entry, so their dates are fetched: through apiService from the configured
     * repo, or through api from submoduleRepo when one is given. The list must not be empty.
     */
    private void fillParentsDates(String submoduleRepo, List<GitHubCommit> commits) throws ExecutionException, IOException {
        if (commits.size() > 1) {
            for (int i = commits.size() - 1; i > 0; i--) {
                List<GitHubCommit> parentCommits = commits.get(i).getParents();
                for (GitHubCommit parentCommit : parentCommits) {
                    parentCommit.setDate(commits.get(i - 1).getDate());
                }
            }
        }
        List<GitHubCommit> lastParentCommits = commits.get(0).getParents();
        for (GitHubCommit parentCommit : lastParentCommits) {
            RemoteSystemCommit commit = submoduleRepo == null ?
                    apiService.getCommit(config.getRepoName(), parentCommit.getHash()) :
                    api.getCommit(submoduleRepo, parentCommit.getHash());
            parentCommit.setDate(commit.getDate());
        }
    }

    /**
     * A submodule commit whose author login matches no local user is credited to defaultAuthor by
     * overwriting its author login.
     */
    private void fillAuthorsNames(List<GitHubCommit> submoduleCommits, String defaultAuthor) {
        for (GitHubCommit submoduleCommit : submoduleCommits) {
            if (engine.userByLogin(submoduleCommit.getAuthorName(), true) == null) {
                submoduleCommit.getAuthor().setLogin(defaultAuthor);
            }
        }
    }

    /**
     * Returns one FileInfo per changed file, or two for a rename, each holding the file's content
     * at the commit and at its parent. Submodule pointer entries and files of unknown status are
     * skipped.
     */
    @Override
    protected List<FileInfo> getCommitFileInfos(RemoteSystemCommit rsCommit,
                                                String pullRequestSourceBranch, RemoteSystemLog rsLog)
            throws IOException, ExecutionException {
        List<FileInfo> fileInfos = new ArrayList<>();

        // The repo comes from the commit's URL rather than the config, so submodule commits are
        // read from their own repository.
        String repo = new GitHubUrlConverter(rsCommit.getUrl()).getRepoFullName();
        GitHubCommit commit = (GitHubCommit) rsCommit;
        // The file list is fetched again through getFiles and replaces the files the commit
        // already carried. This way a commit whose API list was cut off still gets its full list.
        commit.setFiles(getFiles(repo, commit.getHash(), rsLog));

        rsLog.infoNumberOfFiles(commit.getFiles().size(), commit.getHash11());

        for (GitHubFile file : commit.getFiles()) {
            if (file.isSubmodule()) {
                continue;
            }
            String filename = file.getFilename();
            FileInfo fileInfo = null;
            // Each file gets its own retriever. retrieveContent must run before
            // retrievePrevContent, because it sets the big-file flag that moves the
            // previous-content lookup to the blob-by-sha path.
            ContentRetriever retriever = new ContentRetriever(repo, commit, filename, file.getSha(), rsLog);
            switch (file.getStatus()) {
                case ADDED: {
                    FileContent content = retriever.retrieveContent();
                    fileInfo = createFileInfo(file.getStatus(), content, null, filename);
                    fileInfos.add(fileInfo);
                    break;
                }
                case MODIFIED: {
                    FileContent content = retriever.retrieveContent();
                    FileContent prevContent = retriever.retrievePrevContent(filename);
                    // retrievePrevContent returns empty content when the file is missing at the
                    // parent, and that turns a modification into an addition.
                    FileStatus status = prevContent.isEmpty() ? FileStatus.ADDED : file.getStatus();
                    fileInfo = createFileInfo(status, content, prevContent, filename);
                    fileInfos.add(fileInfo);
                    break;
                }
                // A rename is split into a removal under the old path and an addition under the
                // new one, added in that order. The prefixing step below relies on the addition
                // being last.
                case RENAMED: {
                    FileContent content = retriever.retrieveContent();
                    FileContent prevContent = retriever.retrievePrevContent(file.getPreviousFilename());
                    fileInfo = createFileInfo(FileStatus.REMOVED, null, prevContent, file.getPreviousFilename());

                    FileInfo fileInfoAdded = createFileInfo(FileStatus.ADDED, content, null, filename);

                    fileInfos.add(fileInfo);
                    fileInfos.add(fileInfoAdded);
                    break;
                }
                case REMOVED:
                    FileContent prevContent;
                    // For a merge commit, the previous content is read at the parent of the commit
                    // recorded on the file rather than at this commit's parent.
                    if (commit.isMerge()) {
                        GitHubCommit lastCommit = getApiService().getCommit(repo, file.getCommitHash());
                        prevContent = new ContentRetriever(repo, lastCommit, filename, file.getSha(), rsLog)
                                .retrievePrevContent(filename);
                    } else {
                        prevContent = retriever.retrievePrevContent(filename);
                    }
                    fileInfo = createFileInfo(file.getStatus(), null, prevContent, filename);
                    fileInfos.add(fileInfo);
                    break;
                // continue also skips the prefixing step below, where fileInfo would still be
                // null.
                default:
                    log.error("Unknown status of file " + filename + " in repo " + repo);
                    continue;
            }

            // Files from a repository other than the configured one, such as a submodule, get that
            // repository's name as a path prefix. For example, repo name "lib" and file "src/a.c"
            // give "lib/src/a.c".
            if (!repo.equals(config.getRepoName())) {
                String repoName = new GitHubUrlConverter(rsCommit.getUrl()).getRepoName();
                // For a rename, fileInfo is the removal entry under the old name, and the last
                // list entry is the addition under the new name.
                if (FileStatus.RENAMED.equals(file.getStatus())) {
                    fileInfo.setName(repoName + "/" + file.getPreviousFilename());
                    fileInfos.get(fileInfos.size() - 1).setName(repoName + "/" + filename);
                } else {
                    fileInfo.setName(repoName + "/" + filename);
                }
            }

        }
        return fileInfos;
    }

    /**
     * Fetches a commit's file list through apiService. When the page is full, it appends the files
     * that only the raw diff shows.
     */
    private List<GitHubFile> getFiles(String repo, String hash, RemoteSystemLog rsLog) throws IOException, ExecutionException {
        GitHubCommit commit = getApiService().getCommit(repo, hash);
        List<GitHubFile> files = commit.getFiles();
        // a full page of 300 files means the API may have cut the list, so the rest comes from the raw diff
        if (files.size() == 300) {
            rsLog.log("Commit has more files than API can return: parsing commit diff manually to get"
                    + " info about changed files; commit=" + hash.substring(0, 8) + "; ");
            String diffs = api.getCommitDiff(repo, hash);
            // Names already returned are excluded, so the diff parsing adds only the missing files
            // and none of them twice.
            List<String> notNeededFiles = files.stream().map(GitHubFile::getFilename).collect(Collectors.toList());
            files.addAll(getGithubFilesFromCommitDiff(notNeededFiles, diffs, hash, rsLog));
        }
        return files;
    }

    /**
     * Builds GitHubFile entries from a raw git diff, one for each file group read by
     * ByFileDiffChunkReader, and skips excluded names. Renames found by getRenamedFiles are
     * appended afterwards. rsLog may be null, as it is when get40CharFileSha calls this.
     */
    List<GitHubFile> getGithubFilesFromCommitDiff(List<String> excludedFiles, String diffs, String hash,
                                                  RemoteSystemLog rsLog) throws IOException {
        List<GitHubFile> files = Lists.newArrayList();

        DiffParserGit diffParser = new DiffParserGit((ITypedInputStream) new SimpleLineReader(new StringReader(diffs)));
        ByFileDiffChunkReader fileDiffReader = new ByFileDiffChunkReader(
                BufferedTypedInputStream.createBuffered((ITypedInputStream) diffParser));
        List<DiffChunk> fileDiffChunks;
        while ((fileDiffChunks = fileDiffReader.readFileChunks()) != null) {
            DiffChunk chunk = fileDiffChunks.get(0);
            // A deleted file's new side is /dev/null, so its old name is used instead.
            String filename = chunk.nextFileName.equals("/dev/null") ? chunk.prevFileName : chunk.nextFileName;
            if (!excludedFiles.contains(filename)) {
                // When the new-side descriptor is all zeros, the old side's descriptor is used
                // instead, matching the file-name rule above.
                String fileSha = chunk.nextFileDesc.equals("00000000") ? chunk.prevFileDesc : chunk.nextFileDesc;
                StringBuilder patch = new StringBuilder();
                for (DiffChunk chnk : fileDiffChunks) {
                    // Each chunk is rebuilt as patch text. Unchanged lines start with a space,
                    // added lines with + and removed lines with -, and a replacement writes its
                    // removed lines before its added ones. The first prefix is appended directly
                    // and the rest come from the join separator, so added lines [x, y] become
                    // "+x+y".
                    if (Arrays.equals(chnk.prevLines, chnk.nextLines)) {
                        patch.append(" ").append(String.join(" ", chnk.nextLines));
                    } else if (chnk.prevLines == null) {
                        patch.append("+").append(String.join("+", chnk.nextLines));
                    } else if (chnk.nextLines == null) {
                        patch.append("-").append(String.join("-", chnk.prevLines));
                    } else {
                        patch.append("-").append(String.join("-", chnk.prevLines));
                        patch.append("+").append(String.join("+", chnk.nextLines));
                    }
                }

                GitHubFile file = new GitHubFile();
                file.setFilename(filename);
                // The status is derived from the whole group of chunks, and only a rename keeps
                // the previous name.
                FileStatus status = FileStatus.fromDiffChunk(fileDiffChunks);
                file.setStatus(status);
                file.setPreviousFilename(FileStatus.RENAMED.equals(status) ? chunk.prevFileName : null);
                file.setSha(fileSha);
                // Only one trailing platform line separator is stripped from the end of the patch.
                file.setPatch(removeLineEnding(patch));
                file.setCommitHash(hash);

                if (rsLog != null) {
                    rsLog.log("Parsed manually file info for further processing: " + file + "; ");
                }

                files.add(file);
            }
        }

        files.addAll(getRenamedFiles(excludedFiles, diffs, hash, rsLog));
        return files;
    }

    /**
     * Finds renames with 100% similarity by scanning the diff text line by line. A "similarity
     * index 100%" line directly after a "diff --git " line is followed by "rename from " and
     * "rename to " lines. Their prefixes are cut off by length, 12 and 10 characters, so "rename
     * to src/B.java" gives "src/B.java". These entries carry no sha and no patch.
     */
    private List<GitHubFile> getRenamedFiles(List<String> excludedFiles, String diffs, String hash,
                                             RemoteSystemLog rsLog) throws IOException {
        List<GitHubFile> files = Lists.newArrayList();

        List<String> lines = IOUtils.readLines(new StringReader(diffs));
        int renameFrom = "rename from ".length();
        int renameTo = "rename to ".length();
        for (int i = 0; i < lines.size(); i++) {
            String prevFileName = "";
            String nextFileName = "";
            // Advancing i here consumes the two rename lines, so the loop does not inspect them
            // again.
            if (lines.get(i).contains("similarity index 100%") && lines.get(i - 1).contains("diff --git ")) {
                i++;
                prevFileName = lines.get(i).substring(renameFrom);
                i++;
                nextFileName = lines.get(i).substring(renameTo);
            }

            // Exclusion is checked against the new name only.
            if (!prevFileName.isEmpty() && !nextFileName.isEmpty() && !excludedFiles.contains(nextFileName)) {
                GitHubFile file = new GitHubFile();
                file.setFilename(nextFileName);
                file.setPreviousFilename(prevFileName);
                file.setStatus(FileStatus.RENAMED);
                file.setCommitHash(hash);

                if (rsLog != null) {
                    rsLog.log("Parsed manually file info for further processing: " + file + "; ");
                }

                files.add(file);
            }

        }
        return files;
    }

    /**
     * StringUtils.removeEnd strips a single occurrence of the platform separator, so text ending
     * in any other line ending is returned unchanged.
     */
    private String removeLineEnding(StringBuilder builder) {
        return StringUtils.removeEnd(builder.toString(), System.lineSeparator());
    }

    private FileInfo createFileInfo(FileStatus status, FileContent content, FileContent prevFileContent, String filename) {
        FileInfo.Builder builder = FileInfo.builder()
                .name(filename)
                .fileContent(content)
                .status(status)
                .prevFileContent(prevFileContent);
        return builder.build();
    }

    /**
     * Fetches one file's content at a commit and at that commit's parent. For blobs over the 1 MB
     * content limit it switches to fetching by sha. fileIsBig carries that switch from
     * retrieveContent to retrievePrevContent, so each instance serves one file of one commit.
     */
    private class ContentRetriever {
        private String repo;
        private GitHubCommit commit;
        private String fileName;
        private String fileSha;
        private boolean fileIsBig;
        private RemoteSystemLog rsLog;

        ContentRetriever(String repo, GitHubCommit commit, String fileName, String fileSha, RemoteSystemLog rsLog) {
            this.repo = repo;
            this.commit = commit;
            this.fileName = fileName;
            this.fileSha = fileSha;
            this.rsLog = rsLog;
        }

        /**
         * Returns the file at this commit. When the API reports the 1 MB blob limit, the content
         * is fetched by sha instead and fileIsBig is set. Any other ExecutionException leaves the
         * result null.
         */
        FileContent retrieveContent() throws ExecutionException, IOException {
            FileContent fileContent = null;
            try {
                fileContent = apiService.getContent(commit.getHash(), fileName, repo, rsLog);
            } catch (ExecutionException e) {
                // The limit is recognised only by the exact text of the API's error message.
                if (e.getCause() instanceof GitHubApiException
                        && "This API returns blobs up to 1 MB in size. The requested blob is too large to fetch via the API, but you can use the Git Data API to request blobs up to 100 MB in size."
                        .equals(((GitHubApiException) e.getCause()).getGitHubError().getMessage())) {
                    fileContent = getBigFileContent(fileName, fileSha, commit.getHash());
                    fileIsBig = true;
                }
            }

            return fileContent;
        }

        /**
         * Returns the file at the commit's parent. On the big-file path, the previous commit in
         * the file's history supplies the file's sha, and the blob is read at this commit's parent
         * hash. On the normal path, a size-limit error sets the flag and calls this method once
         * more. A missing file yields empty content, and other API errors are logged and return
         * null.
         */
        FileContent retrievePrevContent(String fileName) throws IOException, ExecutionException {
            FileContent fileContent = null;
            if (fileIsBig) {
                List<GitHubCommit> commits = api.getCommits(repo, fileName, commit.getHash());
                // The entry after this commit in the file's history list is used as the file's
                // previous commit.
                int prevCommitIndex = commits.indexOf(commit) + 1;
                GitHubCommit parent = getApiService().getCommit(repo, commits.get(prevCommitIndex).getHash());
                for (GitHubFile f : parent.getFiles()) {
                    if (f.getFilename().equals(fileName)) {
                        fileContent = getBigFileContent(fileName, f.getSha(), commit.getParentHash());
                        break;
                    }
                }
            } else {
                try {
                    fileContent = apiService.getContent(commit.getParentHash(), fileName, repo, rsLog);
                } catch (ExecutionException e) {
                    if (e.getCause() instanceof GitHubApiException) {
                        GitHubApiException ex = (GitHubApiException) e.getCause();
                        if (ex.getGitHubError().getMessage().equals("This API returns blobs up to 1 MB in size. The requested blob is too large to fetch via the API, but you can use the Git Data API to request blobs up to 100 MB in size.")) {
                            fileIsBig = true;
                            fileContent = retrievePrevContent(fileName);
                        } else if (ex.isFileNotFound()) {
                            rsLog.failLoadingFileButThisIsFine(commit.getParentHash(), fileName);
                            // getCommitFileInfos treats this empty content as a file that the
                            // commit added.
                            fileContent = new FileContent(new byte[0]);
                        } else {
                            log.error(e, e);
                            rsLog.failLoadingFile(commit.getParentHash11(), fileName);
                        }
                    }
                }
            }
            return fileContent;
        }

        /**
         * The blob fetch is given a sha first normalised by get40CharFileSha, so a short or empty
         * sha is resolved before the call.
         */
        private FileContent getBigFileContent(String fileName, String fileSha, String commitHash) throws IOException, ExecutionException {
            fileSha = get40CharFileSha(fileName, fileSha, commitHash);
            return getApiService().getBigFileContent(commitHash, fileName, fileSha, repo, rsLog);
        }

        /**
         * Handles two cases. An empty sha is looked up in the file's previous commit when the
         * commit diff shows a mode change. A sha shorter than 40 characters is replaced by the sha
         * listed for the file in its directory's tree at the commit. For "src/app/Main.java", the
         * tree of "src/app" is searched for "Main.java", and a top-level file uses the root
         * directory "".
         */
        private String get40CharFileSha(String fileName, String fileSha, String commitHash) throws IOException {
            if (StringUtils.isEmpty(fileSha)) {
                // for a mode-only change the sha is looked up in the diff of the previous commit of the file
                String diff;
                diff = api.getCommitDiff(repo, commitHash);
                if (StringUtils.isNotEmpty(diff) && diff.contains("old mode") && diff.contains("new mode")) {
                    List<GitHubCommit> commits = api.getCommits(repo, fileName, commitHash);
                    // Index 1 is the second entry of the file's history up to commitHash, taken as
                    // the commit before it.
                    String prevCommitHash = commits.get(1).getHash();
                    String prevDiff = api.getCommitDiff(repo, prevCommitHash);
                    List<GitHubFile> prevFiles = getGithubFilesFromCommitDiff(new ArrayList<>(), prevDiff, prevCommitHash,
                            null);
                    fileSha = prevFiles.stream()
                            .filter(file -> file.getFilename().equals(fileName))
                            .map(GitHubFile::getSha)
                            .findFirst()
                            .orElse("");
                }
            }

            if (StringUtils.isNotEmpty(fileSha) && fileSha.length() < 40) {
                Path path = Paths.get(fileName);
                if (path != null) {
                    String dir = path.getParent() == null ? "" : path.getParent().toString();
                    GitHubTree tree = api.getTree(repo, commitHash, dir);
                    if (tree != null && path.getFileName() != null) {
                        return tree.getShaOfFile(path.getFileName().toString());
                    }
                }
            }

            // A 40-character sha is returned as given, as is a short sha when the tree is null.
            return fileSha;
        }
    }

    @Override
    public void fillCommentFields(RemoteSystemComment rsComment, Integer pullRequestId) {
        if (rsComment.getLine() == 0 && !rsComment.isOverallComment()) {
            GitHubComment comment = (GitHubComment) rsComment;
            try {
                // the line is derived from the comment's original position within the file patch
                GitHubCommit commit = getApiService().getCommit(config.getRepoName(), rsComment.getCommitHash());
                String githubFilePatch = "";
                // If several entries share the path, the last one wins. If none matches, an empty
                // patch is parsed.
                for (GitHubFile file : commit.getFiles()) {
                    if (file.getFilename().equals(rsComment.getPath())) {
                        githubFilePatch = file.getPatch();
                    }
                }
                GithubFileDiff fileDiff = new GithubFileDiff(githubFilePatch);
                comment.setLine(fileDiff.getLineNumberForPosition(comment.getOriginalPosition()));
            } catch (IOException | ExecutionException e) {
                log.error("Exception while setting comment fields", e);
            }
        }
    }

    /**
     * Collects the names of files changed between two commits from the compare endpoint, with the
     * oldest hash as base. An IOException gives an empty set, the same result as no changes.
     */
    @Override
    protected Set<String> getFileNamesForDiff(String newestHash, String oldestHash) {
        try {
            Set<String> fileNames = new HashSet<>();
            GitHubCompare diff = api.compare(config.getRepoName(), oldestHash, newestHash);
            for (GitHubFile file : diff.getFiles()) {
                fileNames.add(file.getFilename());
            }
            return fileNames;
        } catch (IOException e) {
            return Collections.emptySet();
        }
    }
}

/*
 * Processes Bitbucket Server webhook payloads for the shared BitbucketBaseProcessor flow. The
 * constructor reads the payload's repository, looks up the matching remote system and its config,
 * and builds one API client that it shares with the API and remote-system services. A push first
 * re-syncs every pull request whose source is the pushed branch, then runs the base push handling.
 * Commit lists are loaded by hash range, by branch details or by pull request; parent dates and
 * links are filled in, the list is reversed, and commits of changed submodules are appended.
 * Changed files become FileInfo entries, and submodule files are read through a separate client.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server;

import com.google.common.collect.Iterables;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketApiException;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketBaseProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketLink;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketLinks;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketBranchDetails;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerChange;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerCommit;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.diff.BitbucketServerActivity;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.diff.BitbucketServerDiffs;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.payload.BitbucketServerBasePayload;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.payload.BitbucketServerComment;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.payload.BitbucketServerCommentPayload;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.payload.BitbucketServerPullRequestPayload;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.payload.BitbucketServerPushPayload;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.service.BitbucketServerApiService;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.service.BitbucketServerService;
import com.welvitro.ccollab.datamodel.remotesystem.domain.BranchDirection;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileContent;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileInfo;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileStatus;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemComment;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommentPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequestPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPushPayload;
import com.welvitro.ccollab.datamodel.remotesystem.rsLog.RemoteSystemLog;
import com.welvitro.collections.Pair;
import com.welvitro.util.NumberUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class BitbucketServerProcessor extends BitbucketBaseProcessor {

    /**
     * Used by most remote calls here. setApi replaces only this field; apiService and
     * remoteSystemService keep the client built in the constructor.
     */
    private BitbucketServerApi api;

    public BitbucketServerProcessor(Engine engine, String payload) throws IOException {
        this.token = RemoteSystemToken.BITBUCKET_SERVER;
        this.engine = engine;
        // The payload is read only for its repository, which selects the remote system. Unparsable
        // JSON throws IOException out of the constructor.
        BitbucketServerBasePayload bitbucketServerBasePayload = MAPPER.readValue(payload, BitbucketServerBasePayload.class);
        remoteSystem = BitbucketServerService.findRemoteSystem(bitbucketServerBasePayload.getRepository(), engine);
        // config must be assigned before getConfig is called on the next line, because getConfig
        // only casts this field.
        config = (BitbucketServerConfig) remoteSystem.getJsonConfig();
        BitbucketServerConfig bbconfig = getConfig();

        // The repository name is given to the client, so its calls are scoped to the configured
        // repository.
        api = BitbucketServerApi.build(bbconfig.getUsername(), bbconfig.getPassword(), bbconfig.getBaseUrl(), bbconfig.getRepoName());
        apiService = new BitbucketServerApiService(remoteSystem, api);
        remoteSystemService = new BitbucketServerService(engine, remoteSystem, api);
    }

    private BitbucketServerConfig getConfig() {
        return (BitbucketServerConfig) config;
    }

    public void setApi(BitbucketServerApi api) {
        this.api = api;
    }

    private BitbucketServerApiService getApiService() {
        return ((BitbucketServerApiService) apiService);
    }

    @Override
    public void processPush(String payload) {
        // A failed pull request update is only logged, so the base push handling still runs.
        try {
            updatePullRequest(payload);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        super.processPush(payload);
    }

    /*
     * Reopened pull requests are handled as a reopen, all others as a create.
     */
    public void processPullRequest(String payload) {
        BitbucketServerPullRequestPayload bitbucketServerPullRequestPayload;
        try {
            bitbucketServerPullRequestPayload = MAPPER.readValue(payload, BitbucketServerPullRequestPayload.class);
        } catch (IOException e) {
            log.error("Cannot parse Bitbucket pull request payload");
            log.error(e.getMessage(), e);
            // An unparsable payload is logged and dropped, with neither a create nor a reopen.
            return;
        }

        if (bitbucketServerPullRequestPayload.getPullRequest().isReopened()) {
            processPullRequestReopen(payload);
        } else {
            processPullRequestCreate(payload);
        }
    }

    @Override
    protected void syncReviewWithReopenedPR(Engine engine, String json) {
        processPullRequestUpdate(json);
    }

    @Override
    protected List<BitbucketPullRequest> getPullRequests(String branch, BranchDirection direction) throws IOException {
        // A null direction is passed on as null rather than as a name.
        return api.getPullRequests(branch, direction == null ? null :direction.name());
    }

    @Override
    protected List<BitbucketServerCommit> getCommits(RemoteSystemPushPayload rsPushPayload) throws IOException, ExecutionException {
        BitbucketServerPushPayload payload = (BitbucketServerPushPayload) rsPushPayload;
        List<BitbucketServerCommit> commits;
        // A from-hash with any character other than '0' is loaded as a range. An empty or all-'0'
        // hash goes to the new-branch path instead.
        if (!payload.getFromHash().replace("0", "").isEmpty()) {
            commits = api.getCommits(payload.getFromHash(), payload.getToHash());
        } else {
            commits = loadCommitsForPushToNewBranch(payload);
        }

        // An empty result is an error here. This also covers the new-branch path when the branch
        // details report zero commits.
        if (commits.isEmpty()) {
            throw  new RemoteSystemIntegrationException("There is no commits to process. All commits were removed from pull request?");
        }

        // Parent dates are filled before the reversal, while the list is still in API order,
        // because each commit's parents take the date of the next element.
        fillParentsDates(commits);
        getApiService().fillCommitLinks(getConfig(), commits);
        Collections.reverse(commits);

        // Submodule commits go after the reversed main commits, so they always come last in the
        // returned list.
        List<BitbucketServerCommit> submoduleCommits = getSubmoduleCommits(commits);
        commits.addAll(submoduleCommits);

        return commits;
    }

    private List<BitbucketServerCommit> loadCommitsForPushToNewBranch(BitbucketServerPushPayload payload) throws IOException {
        BitbucketBranchDetails branches = api.getBranchDetails(payload.getBranch());
        // The variable holds the number of commits in the push. A null response or a null count
        // leaves it at 0, which returns an empty list.
        int smallestNumberOfCommitsBehind = 0;
        if (branches != null && branches.getNumberOfCommitsInPush() != null) {
            smallestNumberOfCommitsBehind = branches.getNumberOfCommitsInPush();
        }

        if(0 == smallestNumberOfCommitsBehind){
            return Collections.emptyList();
        } else {
            // Fetches that many commits ending at the pushed head hash.
            return api.getListOfCommits(payload.getToHash(), smallestNumberOfCommitsBehind).getValues();
        }
    }

    @Override
    protected List<BitbucketServerCommit> getPullRequestCommits(String repo, int pullRequestNumber) throws IOException, ExecutionException {
        // The same pipeline as getCommits but with no empty check. fillParentsDates needs a
        // non-empty list, because Iterables.getLast throws on an empty one.
        List<BitbucketServerCommit> commits = api.getPullRequestCommits(pullRequestNumber);
        fillParentsDates(commits);
        getApiService().fillCommitLinks(getConfig(), commits);
        Collections.reverse(commits);

        List<BitbucketServerCommit> submoduleCommits = getSubmoduleCommits(commits);
        commits.addAll(submoduleCommits);
        return commits;
    }

    /**
     * Compares the last commit's hash against the first commit's parent, so the diff spans the
     * whole list. Every exception is caught and logged, and commits gathered before a failure are
     * still returned.
     */
    private List<BitbucketServerCommit> getSubmoduleCommits(List<BitbucketServerCommit> commits) {
        List<BitbucketServerCommit> result = new ArrayList<>();
        try {
            String commitSha = Iterables.getLast(commits).getHash();
            String prevCommitSha = commits.get(0).getParentHash();
            String defaultAuthor = Iterables.getLast(commits).getAuthorName();
            List<BitbucketServerChange> changes = api.getBitbucketServerChanges(commitSha, prevCommitSha);
            for (BitbucketServerChange change : changes) {
                // A change is used only if it is a submodule, its from-content id is not the fixed
                // zero constant, and its content id actually changed.
                if (change.isSubmodule() && !change.getFromContentId().equals("0000000000000000000000000000000000000000")
                        && !change.getFromContentId().equals(change.getContentId())) {
                    String repo = config.getRepoName();
                    // Replaces the last path segment of the configured repository name with the
                    // submodule's name. For example, "a/b" with the submodule "lib" gives "a/lib".
                    final String submoduleRepo = repo.substring(0, repo.lastIndexOf('/')) + "/" + change.getPath().getName();
                    final BitbucketServerApi submoduleApi = BitbucketServerApi.build(getConfig().getUsername(), getConfig().getPassword(),
                            getConfig().getBaseUrl(), submoduleRepo);
                    List<BitbucketServerCommit> submoduleCommits = submoduleApi.getCommits(change.getFromContentId(), change.getContentId());
                    submoduleCommits.forEach(c -> {
                        c.setSubmoduleCommit(true);
                        c.setSubmoduleRepo(submoduleRepo);
                        // Each link is the base URL or the base API URL, followed by the submodule
                        // repository, "/commits/" and the hash, joined with no other separator.
                        c.setLinks(new BitbucketLinks(new BitbucketLink(getConfig().getBaseUrl() + submoduleRepo + "/commits/" + c.getHash()),
                                                      new BitbucketLink(getConfig().getBaseApiUrl() + submoduleRepo + "/commits/" + c.getHash())));

                    });
                    fillParentsDates(submoduleCommits, submoduleApi);
                    // Authors who are not known to the engine by login are renamed to the author
                    // of the last main commit.
                    fillAuthorsNames(submoduleCommits, defaultAuthor);
                    result.addAll(submoduleCommits);
                }
            }
        } catch (BitbucketApiException bae) {
            // A 404 is logged only as a warning, and any other API error as an error. Either way
            // an empty or partial result is returned.
            if (bae.getResponseCode() == 404) {
                log.warn("Submodule commits are unavailable, cannot process them");
            } else {
                log.error("Cannot process submodule commit", bae);
            }
        } catch (Exception excp) {
            log.error("Cannot process submodule commit", excp);
        }
        return result;
    }

    private void fillParentsDates(List<BitbucketServerCommit> commits) throws IOException, ExecutionException{
        fillParentsDates(commits, null);
    }

    /**
     * Each commit except the last gives its date to its own parents. For example, with the list
     * [A, B, C], A's parents get B's date and B's parents get C's date. The last commit's parents
     * are fetched one by one to get their real dates, through the submodule client when one is
     * given.
     */
    private void fillParentsDates(List<BitbucketServerCommit> commits, BitbucketServerApi submoduleApi) throws IOException, ExecutionException{
        if (commits.size() > 1) {
            for (int commitIndex = 0; commitIndex + 1 < commits.size(); commitIndex++) {
                List<BitbucketServerCommit> parentCommits = commits.get(commitIndex).getParents();
                for (BitbucketServerCommit parentCommit : parentCommits) {
                    parentCommit.setDate(commits.get(commitIndex + 1).getDate());
                }
            }
        }
        List<BitbucketServerCommit> lastParentCommits = Iterables.getLast(commits).getParents();
        for (BitbucketServerCommit parentCommit : lastParentCommits) {
            BitbucketServerCommit commit;
            if (submoduleApi!= null) {
                commit = submoduleApi.getCommit(parentCommit.getHash());
            } else {
                commit = getApiService().getCommit(null, parentCommit.getHash());
            }
            parentCommit.setDate(commit.getDate());
        }
    }

    private void fillAuthorsNames(List<BitbucketServerCommit> submoduleCommits, String defaultAuthor) {
        for (BitbucketServerCommit submoduleCommit : submoduleCommits) {
            if (engine.userByLogin(submoduleCommit.getAuthorName(), true) == null) {
                submoduleCommit.getAuthor().setName(defaultAuthor);
            }
        }
    }

    @Override
    protected List<FileInfo> getCommitFileInfos(RemoteSystemCommit commit, String pullRequestSourceBranch,
                                                RemoteSystemLog rsLog) throws ExecutionException, IOException {
        List<FileInfo> fileInfos = new ArrayList<>();

        FileContent content = null;
        FileContent prevContent = null;
        String commitSha = commit.getHash();
        String prevCommitSha = commit.getParentHash();
        // The repository is taken from the commit URL. Submodule commits carry links into their
        // own repository, so a case-insensitive mismatch with the configured name marks them as
        // submodule files.
        String repoForApi = new BitbucketServerUrlConverter(commit.getUrl()).getProjectRepoFullNameForAPI();
        String repo = new BitbucketServerUrlConverter(commit.getUrl()).getProjectRepoFullName();
        BitbucketServerApi submoduleApi = null;

        List<BitbucketServerChange> bitbucketChanges;
        boolean isSubmoduleFile = !repo.equalsIgnoreCase(config.getRepoName());
        if (isSubmoduleFile) {
            submoduleApi = BitbucketServerApi.build(getConfig().getUsername(), getConfig().getPassword(),
                    getConfig().getBaseUrl(), repoForApi);
            bitbucketChanges = submoduleApi.getBitbucketServerChanges(commitSha, prevCommitSha);
        } else {
            bitbucketChanges = getApiService().getBitbucketServerChanges(commitSha, prevCommitSha, null);
        }
        // The logged count includes submodule entries that the loop then skips.
        rsLog.infoNumberOfFiles(bitbucketChanges.size(), commit.getHash11());

        for (BitbucketServerChange change : bitbucketChanges) {
            // Submodule pointer changes produce no FileInfo here.
            if (change.isSubmodule()) {
                continue;
            }
            String filePath = change.getPath().getToString();
            FileStatus status = change.getType().toFileStatus();
            FileInfo fileInfo;
            // ADD and COPY load only the new content, MODIFY loads both versions, and DELETE loads
            // only the previous one.
            switch (change.getType()) {
                case ADD:
                case COPY:
                    content = getContent(commitSha, filePath, rsLog, submoduleApi);
                    fileInfo = createFileInfo(status, content, null, filePath);
                    fileInfos.add(fileInfo);
                    break;
                case MODIFY:
                    content = getContent(commitSha, filePath, rsLog, submoduleApi);
                    prevContent = getContent(prevCommitSha, filePath, rsLog, submoduleApi);
                    fileInfo = createFileInfo(status, content, prevContent, filePath);
                    fileInfos.add(fileInfo);
                    break;
                case DELETE:
                    prevContent = getContent(prevCommitSha, filePath, rsLog, submoduleApi);
                    fileInfo = createFileInfo(status, null, prevContent, filePath);
                    fileInfos.add(fileInfo);
                    break;
                // A move becomes two entries: REMOVED at the source path and ADDED at the new
                // path. The status mapped from the change type is not used in this case.
                case MOVE:
                    content = getContent(commitSha, filePath, rsLog, submoduleApi);
                    String prevFilePath = change.getSrcPath().getToString();
                    prevContent = getContent(prevCommitSha, prevFilePath, rsLog, submoduleApi);

                    // original file was deleted
                    FileInfo fileInfoRemoved = createFileInfo(FileStatus.REMOVED, null, prevContent, prevFilePath);
                    if (isSubmoduleFile) {
                        fileInfoRemoved.setName(new BitbucketServerUrlConverter(commit.getUrl()).getRepo() + "/" + prevFilePath);
                    }

                    // moved file was added
                    fileInfo = createFileInfo(FileStatus.ADDED, content, null, filePath);

                    fileInfos.add(fileInfoRemoved);
                    fileInfos.add(fileInfo);
                    break;
                default:
                    log.error("Unknown status of file " + filePath + " in repo " + repo);
                    // The continue is required because fileInfo is unassigned on this path and the
                    // renaming below must not run.
                    continue;
            }
            // Submodule file names get the submodule repository name as a prefix. For example,
            // "src/A.java" in "lib" becomes "lib/src/A.java".
            if (isSubmoduleFile) {
                fileInfo.setName(new BitbucketServerUrlConverter(commit.getUrl()).getRepo() + "/" + filePath);
            }
        }
        return fileInfos;
    }

    /**
     * Main-repository files go through the API service. Submodule files are read as raw bytes and
     * bracketed by the log's start and end calls; if the read throws, endFileLoading is not
     * called.
     */
    private FileContent getContent(String commitSha, String filePath, RemoteSystemLog rsLog, BitbucketServerApi submoduleApi) throws ExecutionException, IOException {
        if (submoduleApi == null) {
            return apiService.getContent(commitSha, filePath, null, rsLog);
        } else {
            rsLog.startFileLoading(commitSha, filePath);
            byte[] fileRaw = submoduleApi.getFileRaw(filePath, commitSha);
            FileContent content = new FileContent(fileRaw);
            rsLog.endFileLoading(commitSha, filePath);
            return content;
        }
    }

    private FileInfo createFileInfo(FileStatus status, FileContent content, FileContent prevContent, String filename) {
        FileInfo.Builder builder = FileInfo.builder()
                .name(filename)
                .fileContent(content)
                .status(status)
                .prevFileContent(prevContent);

        return builder.build();
    }


    @Override
    protected RemoteSystemPushPayload getPushPayload(String json) throws IOException {
        return MAPPER.readValue(json, BitbucketServerPushPayload.class);
    }

    @Override
    protected BitbucketPullRequest getPullRequest(int pullRequestNumber) throws IOException {
        return api.getPullRequest(pullRequestNumber);
    }

    @Override
    protected void processPullRequestCreateReviewExist(String json) {
       processPullRequestUpdate(json);
    }

    /*
     * Updates every pull request whose source is the pushed branch.
     */
    public void updatePullRequest(String json) throws IOException {
        RemoteSystemPushPayload payload = getPushPayload(json);
        String branch = payload.getBranch();
        List<BitbucketPullRequest> pullRequests = getPullRequests(branch, BranchDirection.OUTGOING);
        for (BitbucketPullRequest pullRequest : pullRequests) {
            // updateJson adds each pull request id, so the update path sees the push JSON as a
            // pull request payload.
            processPullRequestUpdate(updateJson(json, pullRequest.getId()));
        }
    }

    @Override
    protected RemoteSystemPullRequest initPullRequest(RemoteSystemPullRequestPayload payload) throws IOException {
        try {
            // wait the configured delay before loading the pull request
            long delay = NumberUtils.parseLong(System.getProperty("com.welvitro.collab.datamodel.remotesystem.bitbucketserver.api.delay"), 5000L);
            Thread.sleep(delay);
        } catch (InterruptedException ie) {
           log.error(ie);
        }
        RemoteSystemPullRequest pullRequest = getPullRequest(payload.getPullRequest().getId());
        // A non-empty reviewer list in the payload replaces the reviewers on the fetched pull
        // request; an empty or null list keeps the fetched ones.
        if (payload.getPullRequest().getReviewers() != null && !payload.getPullRequest().getReviewers().isEmpty()) {
            ((BitbucketPullRequest) pullRequest).setReviewers((List) payload.getPullRequest().getReviewers());
        }
        return pullRequest;
    }

    @Override
    protected RemoteSystemPullRequestPayload getPullRequestPayload(String json) throws IOException {
        BitbucketServerPullRequestPayload payload = MAPPER.readValue(json, BitbucketServerPullRequestPayload.class);
        // When the payload has no repository, it is taken from the repository of the pull
        // request's target ref.
        if (payload.getRepository() == null) {
            payload.setRepository(payload.getPullRequest().getToRef().getRepository());
        }
        return payload;
    }

    @Override
    protected RemoteSystemCommentPayload getCommentPayload(String json) throws IOException {
        BitbucketServerCommentPayload payload = MAPPER.readValue(json, BitbucketServerCommentPayload.class);
        if (payload.getRepository() == null) {
            payload.setRepository(payload.getPullRequest().getToRef().getRepository());
        }
        return payload;
    }

    @Override
    protected String getDefaultBranch(RemoteSystemPullRequestPayload payload) throws IOException {
        return getDefaultBranch();
    }

    @Override
    protected String getDefaultBranch(RemoteSystemPushPayload payload) throws IOException {
        return getDefaultBranch();
    }

    /**
     * Tries the V7 lookup first and falls back to V6 on IOException. A failure in V6 propagates to
     * the caller.
     */
    private String getDefaultBranch() throws IOException {
        try {
            return api.getDefaultBranchV7().getDisplayId();
        } catch (IOException ioe) {
            return api.getDefaultBranchV6().getDisplayId();
        }
    }

    /**
     * Drops the opening brace and puts a pullRequest member in front, so json must start with '{'.
     * For example, {"a":1} with id 7 becomes {"pullRequest":{"id":7},"a":1}.
     */
    protected String updateJson(String json, Integer id) {
        return  "{\"pullRequest\":{\"id\":" + id + "}," + json.substring(1);
    }

    @Override
    public void fillCommentFields(RemoteSystemComment comment, Integer pullRequestId) {
        BitbucketServerComment bitbucketServerComment = (BitbucketServerComment) comment;
        try {
            Pair<String, Integer> commentPathAndLinePair;
            // With no pull request id, the comment is treated as a commit comment and located in
            // that commit's diffs; otherwise it is located in the pull request activities.
            if (pullRequestId == null) {
                BitbucketServerDiffs diffs = api.getCommitDiffs(bitbucketServerComment.getCommitHash());
                commentPathAndLinePair = diffs.getCommentPathAndLine(bitbucketServerComment.getId());

            } else {
                BitbucketServerActivity activity = api.getPullRequestActivities(pullRequestId);
                commentPathAndLinePair = activity.getCommentPathAndLine(bitbucketServerComment.getId());
            }
            // Element A of the pair is the path and element B is the line. When the comment is not
            // found, both fields are left unchanged.
            if (commentPathAndLinePair != null) {
                bitbucketServerComment.setLine(commentPathAndLinePair.getB());
                bitbucketServerComment.setPath(commentPathAndLinePair.getA());
            }
        } catch (IOException ioe) {
            log.error("Exception while setting comment fields", ioe);
        }
    }

    @Override
    protected String getPrMergeMessage() {
        return "Merge pull request";
    }
}

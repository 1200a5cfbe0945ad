/*
 * Turns Bitbucket cloud webhook JSON into the commits and per-file changes that the base processor
 * works with. The constructor reads the payload only to find the matching remote system, then
 * builds the API client and two services from its config. Push and pull-request paths gather
 * commits in different ways, but both then copy dates onto parent entries and append commits found
 * in changed submodules. getCommitFileInfos then turns each commit's diffstat into FileInfo
 * entries holding current and previous content. The api, config and apiService fields are shared
 * by every method, and setApi changes only the api field.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketApiException;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketBaseProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketBranchAPI2;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketBranchesAPI2;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketChange;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.payload.BitbucketPushPayload;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasCommit;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasCommits;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasDiff;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasDiffStat;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasFileDiff;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSubmoduleChange;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.payload.BitbucketSaasBasePayload;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.service.BitbucketSaasApiService;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.service.BitbucketSaasService;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileContent;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileInfo;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileStatus;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequestPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPushPayload;
import com.welvitro.ccollab.datamodel.remotesystem.rsLog.RemoteSystemLog;
import com.welvitro.ccollab.datamodel.remotesystem.utils.FileNameUtil;
import com.welvitro.logging.LogLevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.collections.CollectionUtils;

public class BitbucketSaasProcessor extends BitbucketBaseProcessor {

    private BitbucketSaasApi api;

    /**
     * Order matters: the remote system is found from the payload's repository URI, its config must
     * be a BitbucketSaasConfig or the cast throws, and the API client built from that config is
     * handed to both services.
     */
    public BitbucketSaasProcessor(Engine engine, String json) throws IOException {
        this.token = RemoteSystemToken.BITBUCKET;
        this.engine = engine;
        BitbucketSaasBasePayload payload = MAPPER.readValue(json, BitbucketSaasBasePayload.class);
        remoteSystem = getRemoteSystem(engine, payload.getRepository().getRepoUri());
        config = (BitbucketSaasConfig) remoteSystem.getJsonConfig();

        api = BitbucketSaasApi.build(getConfig().getUsername(), ((BitbucketSaasConfig) config).getApiToken());
        apiService = new BitbucketSaasApiService(remoteSystem, api);

        remoteSystemService = new BitbucketSaasService(engine, remoteSystem, api);
    }

    /**
     * Only the field used directly by this class is replaced; apiService and remoteSystemService
     * keep the client they were given in the constructor.
     */
    public void setApi(BitbucketSaasApi api) {
        this.api = api;
    }

    private BitbucketSaasConfig getConfig() {
        return (BitbucketSaasConfig) config;
    }

    private BitbucketSaasApiService getApiService() {
        return (BitbucketSaasApiService) apiService;
    }

    @Override
    protected BitbucketPullRequest getPullRequest(int pullRequestNumber) throws IOException {
        return api.getPullRequest(config.getRepoName(), pullRequestNumber);
    }

    @Override
    protected List<BitbucketSaasCommit> getPullRequestCommits(String repo, int pullRequestNumber) throws IOException, ExecutionException {
        List<BitbucketSaasCommit> commits = api.getPullRequestCommits(repo, pullRequestNumber);
        // The repository is derived again from the first commit's URL, so an empty commit list
        // makes get(0) throw; the incoming repo argument is used only for the first API call.
        repo = new BitbucketSaasUrlConverter(commits.get(0).getUrl()).getRepoFullName();
        fillParentsDates(repo, commits);
        Collection<BitbucketSaasCommit> submoduleCommits = getSubmoduleCommits(commits);
        // Submodule commits go after the repository's own commits in the returned list.
        commits.addAll(submoduleCommits);
        return commits;
    }

    @Override
    protected List<BitbucketSaasCommit> getCommits(RemoteSystemPushPayload rsPushPayload) throws IOException, ExecutionException {
        String repo = config.getRepoName();
        BitbucketPushPayload payload = (BitbucketPushPayload) rsPushPayload;
        // Only the first change of the push is examined; any further changes in the payload are
        // ignored.
        BitbucketChange bitbucketChange = payload.getPush().getChanges().get(0);
        List<BitbucketSaasCommit> commits;
        if (bitbucketChange.isCreated()) {
            BitbucketBranchesAPI2 branches = api.getBranches(repo);
            // A created branch in a repository with exactly one branch is taken as the first push
            // to the repository; a truncated payload then yields only the first history page from
            // the head.
            if (branches.getBranches().size() == 1) {// first commit in repo
                if (bitbucketChange.isTruncated()) {
                    commits = getApiService().getCommits(repo, bitbucketChange.getHead().getCommit().getHash(),1);
                } else {
                    commits = bitbucketChange.getCommits();
                }
            } else {
                 // Any other new branch is cut off where its history meets the main branch.
                 commits = getCommitsOfNewBranch(payload.getBranch(), payload.getHeadHash());
            }
        } else if (bitbucketChange.isTruncated()) {
            // For an existing branch whose payload list was truncated, history is paged from the
            // new head back to the previous head.
            commits = getCommitsBetween(bitbucketChange.getHead().getCommit().getHash(), bitbucketChange.getBase().getCommit().getHash(), repo);
        } else {
            commits = bitbucketChange.getCommits();
        }
        // The empty check must come first, because fillParentsDates reads the last element and
        // fails on an empty list.
        if (CollectionUtils.isEmpty(commits)) {
            return new ArrayList<>();
        }
        fillParentsDates(repo, commits);
        Collection<BitbucketSaasCommit> submoduleCommits = getSubmoduleCommits(commits);
        commits.addAll(submoduleCommits);
        return commits;
    }

    /**
     * The diff runs from the first commit's parent to the last commit, so one request covers every
     * submodule pointer change in the range; nothing is fetched when that parent is missing or
     * equals the last hash.
     */
    private List<BitbucketSaasCommit> getSubmoduleCommits(List<BitbucketSaasCommit> commits) throws IOException, ExecutionException {
        List<BitbucketSaasCommit> result = new ArrayList<>();
        if (commits.isEmpty() || commits.get(0).getParentHash() == null) {
            return result;
        }
        String lastHash = Iterables.getLast(commits).getHash();
        String firstParentHash = commits.get(0).getParentHash();
        if (lastHash.equals(firstParentHash)) {
            return result;
        }
        String repo = config.getRepoName();
        String diff = api.getDiff(repo, lastHash, firstParentHash);
        // Submodule authors who cannot be matched to a login are later given the name of the last
        // commit's author.
        String defaultAuthor = apiService.getCommit(repo, lastHash).getAuthorName();
        try {
            // The text is parsed only when it shows a removed subproject line and the git file
            // mode 160000 used for submodule entries.
            if (diff.contains("-Subproject commit") && diff.contains("160000")) {
                BitbucketSaasDiff bitbucketSaasDiff = new BitbucketSaasDiff(diff);
                for (BitbucketSubmoduleChange submoduleChange : bitbucketSaasDiff.getSubmoduleChanges()) {
                    // Keeps the part before the first slash and swaps the rest, so "team/app" with
                    // submodule "lib" becomes "team/lib".
                    String submoduleRepo = repo.replaceAll("/.*", "/" + submoduleChange.getRepo());
                    List<BitbucketSaasCommit> submoduleCommits = getCommitsBetween(submoduleChange.getHead(), submoduleChange.getBase(),
                        submoduleRepo);
                    // An empty list also covers the case where the old submodule commit was never
                    // found in the history.
                    if (submoduleCommits.isEmpty()) {
                        continue;
                    }
                    for (BitbucketSaasCommit commit : submoduleCommits) {
                        commit.setSubmoduleCommit(true);
                        commit.setSubmoduleRepo(submoduleRepo);
                    }
                    //retrieve all needed info(e.g. dates)
                    fillParentsDates(submoduleRepo, submoduleCommits);
                    fillAuthorsNames(submoduleCommits, defaultAuthor);
                    result.addAll(submoduleCommits);
                }
            }
        } catch (ExecutionException e) {
            // Every failure is caught here, with a 404 logged only as a warning, and the commits
            // gathered before the failure are still returned.
            if (e.getCause() instanceof BitbucketApiException && ((BitbucketApiException) e.getCause()).getResponseCode() == 404) {
                log.warn("Submodule commits are unavailable, cannot process them");
            } else {
                log.error("Cannot process submodule commit", e);
            }
        } catch (Exception e) {
            log.error("Cannot process submodule commit", e);
        }
        return result;
    }

    /**
     * Pages through history from head until base appears and returns the commits strictly above
     * base, excluding base itself. API order is kept because they are collected in a LinkedHashSet. If base
     * is never reached, the result is empty, not the whole history.
     */
    private List<BitbucketSaasCommit> getCommitsBetween(String head, String base, String repo) throws ExecutionException, IOException {
        Set<BitbucketSaasCommit> commits = new LinkedHashSet<>();
        int page = 1;
        // Pages are numbered from 1 and the loop stops at the first empty page, so an unreachable
        // base costs one request per page of history.
        List<BitbucketSaasCommit> commitsFromApi = getCommits(repo, head, page++);
        while (!commitsFromApi.isEmpty()) {
            for (BitbucketSaasCommit commit : commitsFromApi) {
                if (base.equals(commit.getHash())) {
                    return new ArrayList<>(commits);
                }
                commits.add(commit);
            }
            commitsFromApi = getCommits(repo, head, page++);
        }
        //base commit was not found on any page
        return Collections.emptyList();
    }

    /**
     * Parent entries carry hashes but may lack dates, which are copied from the first history page
     * starting at the last commit. Commits still holding an undated parent are retried, starting
     * from the last of those, as long as each pass dates at least one of them. Requires a non-empty list.
     */
    private void fillParentsDates(String repo, List<BitbucketSaasCommit> commits) throws ExecutionException, IOException {
        // Iterables.getLast throws on an empty list, hence the non-empty requirement.
        List<BitbucketSaasCommit> retrievedCommits = getCommits(repo, Iterables.getLast(commits).getHash(), 1);
        // Maps.uniqueIndex throws IllegalArgumentException if the retrieved page holds the same
        // hash twice.
        ImmutableMap<String, BitbucketSaasCommit> commitByHash = Maps.uniqueIndex(retrievedCommits, BitbucketSaasCommit::getHash);
        Set<BitbucketSaasCommit> unprocessed = new HashSet<>();
        for (BitbucketSaasCommit commit : commits) {
            for (BitbucketSaasCommit parent : commit.getParents()) {
                if (parent.getDate() == null) {
                    BitbucketSaasCommit parentCommit = commitByHash.get(parent.getHash());
                    if (parentCommit != null) {
                        parent.setDate(parentCommit.getDate());
                    }
                }
                if (parent.getDate() == null) {
                    //parent is not on the first retrieved page, retry for this commit
                    unprocessed.add(commit);
                }
            }
        }
        // Example: with 5 commits of which 2 still have undated parents, the call repeats for
        // those 2; if both are still undated, 2 is not below 2 and the recursion stops.
        if (!unprocessed.isEmpty() && unprocessed.size() < commits.size()) {
            fillParentsDates(repo, new ArrayList<>(unprocessed));
        }
    }

    private void fillAuthorsNames(List<BitbucketSaasCommit> submoduleCommits, String defaultAuthor) {
        for (BitbucketSaasCommit submoduleCommit: submoduleCommits) {
            //cant find user by nickname
            if (engine.userByLogin(submoduleCommit.getAuthorName()) == null) {
                // Only the display name on the commit's author object is overwritten; the login
                // stays as it was.
                submoduleCommit.getAuthor().getUser().setName(defaultAuthor);
            }
        }
    }

    private List<BitbucketSaasCommit> getCommits(String repo, String head, int page) throws ExecutionException, IOException {
        // The configured repository is read through the API service, while other repositories,
        // such as submodules, go straight to the client; names are compared without regard to
        // case.
        return repo.equalsIgnoreCase(config.getRepoName()) ? getApiService().getCommits(repo, head, page) :
                api.getCommits(repo, head, page).getCommits();
    }

    @Override
    protected List<FileInfo> getCommitFileInfos(RemoteSystemCommit commit, String pullRequestSourceBranch, RemoteSystemLog rsLog) throws IOException, ExecutionException {
        List<FileInfo> fileInfos = new ArrayList<>();
        FileContent content = null;
        FileContent prevContent = null;
        // The repository comes from the commit's own URL, so submodule commits read files from
        // their submodule repository.
        String repo = new BitbucketSaasUrlConverter(commit.getUrl()).getRepoFullName();
        String commitHash = commit.getHash();
        String parentHash = commit.getParentHash();
        BitbucketSaasDiffStat diffStat = api.getDiffStat(repo, commitHash);
        rsLog.infoNumberOfFiles(diffStat.getDiffs().size(), commit.getHash11());

        for (BitbucketSaasFileDiff diff : diffStat.getDiffs()) {
            // Both contents are reset on each pass so that values from the previous file never
            // carry over.
            content = null;
            prevContent = null;
            String fileName = diff.getFileName();
            FileStatus status = diff.getStatus();
            switch (status) {
                case ADDED:
                    content = apiService.getContent(commitHash, fileName, repo, rsLog);
                    break;
                case MODIFIED:
                    content = apiService.getContent(commitHash, fileName, repo, rsLog);
                    try {
                        // Modified files also load the parent's version so that both sides of the
                        // change are present.
                        prevContent = apiService.getContent(parentHash, fileName, repo, rsLog);
                    } catch (ExecutionException e) {
                        // If the file is missing in the parent, it is reported as added with empty
                        // previous content. Other failures are rethrown.
                        if (e.getCause() instanceof BitbucketSaasException && ((BitbucketSaasException) e.getCause()).isFileNotFound()) {
                            rsLog.failLoadingFileButThisIsFine(parentHash, fileName);
                            prevContent = new FileContent(new byte[0]);
                            status = FileStatus.ADDED;
                        } else {
                            throw e;
                        }
                    }
                    break;
                case REMOVED:
                    // Removed files have no new content; the old version is loaded from the
                    // previous path through the diff's old-file link.
                    prevContent = getApiService().getContentByUrl(parentHash, diff.getPreviousFile().getPath(), repo, diff.getOldFileLink());
                    break;
                case RENAMED:
                    content = apiService.getContent(commitHash, fileName, repo, rsLog);
                    // A rename becomes two entries, a removal of the old path and an addition of
                    // the new one; the removal's previous content is the new file's content.
                    FileInfo.Builder fileRemovedBuilder = FileInfo.builder()
                        .name(FileNameUtil.toBitbucketFileName(repo, diff.getPreviousFile().getPath(), config.getRepoName()))
                        .fileContent(null)
                        .status(FileStatus.REMOVED)
                        .prevFileContent(content);
                    fileInfos.add(fileRemovedBuilder.build());

                    FileInfo.Builder fileAddedBuilder = FileInfo.builder()
                        .name(FileNameUtil.toBitbucketFileName(repo, fileName, config.getRepoName()))
                        .fileContent(content)
                        .status(FileStatus.ADDED)
                        .prevFileContent(null);
                    fileInfos.add(fileAddedBuilder.build());
                    // Skips the shared builder below, since both rename entries are already added.
                    continue;
                default:
                    // Other statuses are logged and left out of the result instead of failing the
                    // commit.
                    log.error("Unknown status of file " + fileName + " in repo " + repo);
                    continue;
            }
            // File names are made with FileNameUtil from the commit's repository and the
            // configured one, so submodule files can be told apart.
            FileInfo.Builder builder = FileInfo.builder()
                .name(FileNameUtil.toBitbucketFileName(repo, fileName, config.getRepoName()))
                .fileContent(content)
                .status(status)
                .prevFileContent(prevContent);

            fileInfos.add(builder.build());
        }
        return fileInfos;
    }

    private List<BitbucketSaasCommit> getCommitsOfNewBranch(final String branchName, String branchHash) throws IOException, ExecutionException {
        String repo = config.getRepoName();
        BitbucketBranchAPI2 master = api.getBranch(repo, api.getRepository(repo).getMainbranch().getName());
        // A new branch whose head equals the main head brings no commits, which is reported as an
        // INFO-level integration exception.
        if (master.getHead().getHash().equals(branchHash)) {
            throw new RemoteSystemIntegrationException("Have no commits to process for branch '" + branchName + "' in repo " + repo, LogLevel.INFO);
        }
        // Only the first history page of the new branch is taken, so the base must appear within
        // it.
        List<BitbucketSaasCommit> newBranchCommits = getApiService().getCommits(repo, branchHash, 1);
        String base = findBase(branchName, master.getName(), newBranchCommits);

        ArrayList<BitbucketSaasCommit> commits = new ArrayList<>();
        // Commits are taken from the head down to the base, which is left out; the base always
        // comes from this same list, so the loop ends there.
        for (BitbucketSaasCommit commit : newBranchCommits) {
            if (base.equals(commit.getHash())) {
                break;
            }
            commits.add(commit);
        }
        return commits;
    }

    /**
     * Scans up to 10 pages of main-branch history starting from the revision passed in, and
     * returns the first new-branch commit found on any of those pages; it throws when none
     * matches.
     */
    private String findBase(final String branch, String masterHeadHash, List<BitbucketSaasCommit> newBranchCommits) throws IOException {
        String base = "";
        String repo = config.getRepoName();
        final int pages = 10;
        for (int offset = 1; offset < pages + 1; offset++) {
            BitbucketSaasCommits masterCommits = api.getCommits(repo, masterHeadHash, offset);
            base = findBaseOfTwoBranchCommits(newBranchCommits, masterCommits.getCommits());
            if (!base.isEmpty()) {
                log.info("get main branch commit called " + offset);
                return base;
            }
        }
        if (base.isEmpty()) {
            throw new RemoteSystemIntegrationException("Didn`t find base commit for branch '" + branch + "' in repo " + repo + ". Maybe it wasn`t created of the main branch.");
        }
        return base;
    }

    /**
     * Order of commits1 decides the result: the first of its hashes found anywhere in commits2
     * wins, and an empty string means no shared commit.
     */
    protected String findBaseOfTwoBranchCommits(List<BitbucketSaasCommit> commits1, List<BitbucketSaasCommit> commits2) {
        for (BitbucketSaasCommit c1 : commits1) {
            for (BitbucketSaasCommit c2 : commits2) {
                if (c1.getHash().equals(c2.getHash())) {
                    return c1.getHash();
                }
            }
        }
        return "";
    }

    @Override
    protected RemoteSystemPushPayload getPushPayload(String json) throws IOException {
        // getCommits later casts this value back to BitbucketPushPayload.
        return MAPPER.readValue(json, BitbucketPushPayload.class);
    }

    @Override
    protected String getDefaultBranch(RemoteSystemPullRequestPayload payload) throws IOException {
        // The repository is looked up by the payload's full name rather than the configured name,
        // and its main branch name is returned.
        return api.getRepository(payload.getRepository().getFullName()).getMainbranch().getName();
    }

    @Override
    protected String getDefaultBranch(RemoteSystemPushPayload payload) throws IOException {
        // Same lookup as the pull-request variant, using the push payload's repository.
        return api.getRepository(payload.getRepository().getFullName()).getMainbranch().getName();
    }

    @Override
    protected String getPrMergeMessage() {
        return "Merged in";
    }
}

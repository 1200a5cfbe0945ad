/*
 * Serves Bitbucket Server commits, changes, pull request diffs and file contents by wrapping a
 * BitbucketServerApi client. It uses the inherited cache, keyed by this remote system's id. Each
 * cached getter passes a loader lambda that the cache can call to fetch from the API. getFile
 * looks in local version storage first and asks the server only when no stored version is found.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.service;

import com.google.common.collect.ImmutableList;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketLink;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketLinks;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerApi;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerConfig;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerChange;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerCommit;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.diff.BitbucketServerDiffs;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileContent;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemApiService;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;

public class BitbucketServerApiService extends RemoteSystemApiService {

    private BitbucketServerApi api;

    public BitbucketServerApiService(RemoteSystem remoteSystem, BitbucketServerApi api) {
        this.remoteSystem = remoteSystem;
        this.api = api;
    }

    @Override
    protected Callable<FileContent> getFileContentLoader(final String commitHash, final String filename, Serializable repo) {
        // Loader for the inherited file-content cache. When called, it fetches the raw bytes of
        // filename at commitHash and wraps them in a FileContent.
        return () -> new FileContent(api.getFileRaw(filename, commitHash));
    }

    @Override
    public BitbucketServerCommit getCommit(final String repo, final String hash) throws ExecutionException {
        // The loader fetches the commit and fills in its links from this system's config before
        // handing it back, so the cache stores the commit with its links already set.
        return getCache().getCommit(remoteSystem.getId(), hash, repo, () -> {
            BitbucketServerCommit commit = api.getCommit(hash);
            BitbucketServerConfig config = ((BitbucketServerConfig) remoteSystem.getJsonConfig());
            fillCommitLinks(config, ImmutableList.of(commit));
            return commit;
        });
    }

    public List<BitbucketServerChange> getBitbucketServerChanges(final String commitHash, final String prevCommitHash, final String repo) throws ExecutionException {
        // Keyed by remote system id, both commit hashes and repo. The loader passes both hashes to
        // the API.
        return getCache().getBitbucketServerChanges(remoteSystem.getId(), commitHash, prevCommitHash, repo,
                () -> api.getBitbucketServerChanges(commitHash, prevCommitHash));
    }

    public BitbucketServerDiffs getPullRequestDiffs(final int pullRequestId, final long timestamp) throws ExecutionException {
        // The timestamp goes to the cache, not to the API call, so it separates cache entries for
        // the same pull request id.
        return getCache().getBitbucketServerPRDiffs(remoteSystem.getId(), pullRequestId, timestamp, () -> api.getPullRequestDiffs(pullRequestId));
    }

    public byte[] getFile(Engine engine, String file, String hash) throws IOException {
        // Stored content takes priority, and the server is queried only when getFileFromStorage
        // returns null.
        byte[] fileFromStorage = getFileFromStorage(engine, hash, file);
        return fileFromStorage == null ? api.getFileRaw(file, hash) : fileFromStorage;
    }

    private byte[] getFileFromStorage(Engine engine, String commitHash, String file) throws IOException {
        List<Version> versions = engine.versionsFind(1, null, file, commitHash);
        // With no matching version, null is returned so that getFile falls back to the API.
        if (!versions.isEmpty()) {
            // The first version's content MD5 is the key into the large object store, and the
            // loaded content is read fully into a byte array.
            return IOUtils.toByteArray(engine.getLargeObjectStore().load(versions.get(0).getContentMD5()));
        }
        return null;
    }

    /**
     * Sets two links on each commit. One is the repo URI plus "/commits/" plus the hash. The other
     * is the base API URL, then the repo name, then "/commits/" and the hash. For example, repo
     * URI R and hash h give R/commits/h. The two are simply concatenated, so whether a separator
     * appears between the base API URL and the repo name depends on the config values.
     */
    public void fillCommitLinks(BitbucketServerConfig config, List<BitbucketServerCommit> commits) {
        commits.forEach(commit ->
                commit.setLinks(new BitbucketLinks(
                        new BitbucketLink(config.getRepoURI() + "/commits/" + commit.getHash()),
                        new BitbucketLink(config.getBaseApiUrl() + config.getRepoName() + "/commits/" + commit.getHash())))
        );
    }
}

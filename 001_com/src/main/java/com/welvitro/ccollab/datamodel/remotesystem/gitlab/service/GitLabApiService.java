/*
 * Serves GitLab data through the inherited cache. Each public getter hands the cache a key built
 * from the remote system id, a hash or a range, and the project, together with a lambda that calls
 * the API, so the API call is deferred to the cache. getFileContentLoader supplies the loader for
 * file contents, wrapping the raw file text in FileContent.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab.service;

import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileContent;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.AbstractGitlabApi;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemApiService;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.gitlab.api.models.GitlabCommit;
import org.gitlab.api.models.GitlabCommitComparison;

/**
 * Loads files, commits and comparisons of a GitLab project through the shared cache.
 */
public class GitLabApiService extends RemoteSystemApiService {

    private final AbstractGitlabApi api;

    /**
     * remoteSystem is an inherited field. Its id scopes every cache key, so it must be set here
     * before any getter runs.
     */
    public GitLabApiService(RemoteSystem remoteSystem, AbstractGitlabApi api) {
        this.remoteSystem = remoteSystem;
        this.api = api;
    }

    @Override
    protected Callable<FileContent> getFileContentLoader(String commit, String filePath, Serializable project) {
        // Only builds the loader; the raw file is fetched when the returned Callable is called.
        return () -> new FileContent(api.getRawFileContent(project, commit, filePath));
    }

    public GitlabCommit getCommit(Serializable project, String hash) throws ExecutionException {
        return getCache().getCommit(remoteSystem.getId(), hash, project, () -> api.getCommit(project, hash));
    }

    /**
     * Commits after from up to and including to, with the diff between the two.
     */
    public GitlabCommitComparison getCommitComparison(String from, String to, Serializable project) throws ExecutionException {
        // The key joins the two hashes with "...", for example "a1...b2", so a range key differs
        // from any single-hash key even though both go through the cache's getCommit.
        return getCache().getCommit(remoteSystem.getId(), from + "..." + to, project, () -> api.compareCommits(project, from, to));
    }
}

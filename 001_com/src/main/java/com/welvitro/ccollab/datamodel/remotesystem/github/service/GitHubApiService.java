/*
 * Supplies GitHub file contents and commits through the cache inherited from
 * RemoteSystemApiService, handing it loader lambdas that call GitHubAPI, so the cache decides when
 * a remote call is made. Regular files are fetched by repository, path and commit, large files by
 * blob id, and commits by hash.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.service;

import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileContent;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubAPI;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubCommit;
import com.welvitro.ccollab.datamodel.remotesystem.rsLog.RemoteSystemLog;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemApiService;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;

public class GitHubApiService extends RemoteSystemApiService {

    private GitHubAPI api;

    public GitHubApiService(RemoteSystem remoteSystem, GitHubAPI api) {
        this.remoteSystem = remoteSystem;
        this.api = api;
    }

    @Override
    protected Callable<FileContent> getFileContentLoader(String commit, String filePath, Serializable repo) {
        return () -> {
            byte[] content = api.getFileContent((String) repo, filePath, commit).getContentBytes();
            return new FileContent(content);
        };
    }

    public FileContent getBigFileContent(String commit, String fileName, String fileId, String repo, RemoteSystemLog rsLog) throws ExecutionException {
        if (rsLog != null) {
            rsLog.startBigFileLoading(commit, fileName);
        }
        // Large files are read by blob id, while the cache key passed below is built from the
        // commit and the file name.
        Callable<FileContent> apiLoader = () -> new FileContent(api.getFileBlob(repo, fileId).getContentBytes());
        FileContent content = getCache().getContent(remoteSystem, commit, fileName, repo, apiLoader);
        if (rsLog != null) {
            rsLog.endBigFileLoading(commit, fileName);
            // A non-empty MD5 on the returned content is reported to the log as a cache or
            // database hit.
            if (StringUtils.isNotEmpty(content.getMd5())) {
                rsLog.foundInCacheOrDb(commit, fileName);
            }
        }
        return content;
    }

    @Override
    public GitHubCommit getCommit(String repo, String commitHash) throws ExecutionException {
        return getCache().getCommit(remoteSystem.getId(), commitHash, repo,
                () -> api.getCommit(repo, commitHash));
    }
}

/*
 * Serves Bitbucket file contents and commits through the cache inherited from
 * RemoteSystemApiService. Each method gives the cache its key values and a lambda that calls the
 * BitbucketSaasApi client, and the cache decides when that lambda runs.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.service;

import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.BitbucketSaasApi;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasCommit;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileContent;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemApiService;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class BitbucketSaasApiService extends RemoteSystemApiService {
  private BitbucketSaasApi api;

  public BitbucketSaasApiService(RemoteSystem remoteSystem, BitbucketSaasApi api) {
    // The inherited remoteSystem field supplies the cache key for every lookup below.
    this.remoteSystem = remoteSystem;
    this.api = api;
  }

  @Override
  protected Callable<FileContent> getFileContentLoader(String commitHash, String filename, Serializable repo) {
    // The repo must be a String repository name; any other Serializable fails the cast with a
    // ClassCastException when the loader runs.
    return () -> new FileContent(api.getFileContent((String) repo, commitHash, filename));
  }

  public FileContent getContentByUrl(String commitHash, String filename, String repo, String url) throws ExecutionException {
    // The url reaches only the loader, not the cache key, so calls with equal hash, filename and
    // repo share one entry even if their urls differ.
    return getCache().getContent(remoteSystem, commitHash, filename, repo, () -> new FileContent(api.getFileContentByUrl(url)));
  }

  @Override
  public RemoteSystemCommit getCommit(String repo, final String hash) throws ExecutionException {
    return getCache().getCommit(remoteSystem.getId(), hash, repo, () -> api.getCommit(repo, hash));
  }

  public List<BitbucketSaasCommit> getCommits(String repo, final String commitHash, final int page) throws ExecutionException {
    return getCache().getBitbucketSaasCommits(remoteSystem.getId(), commitHash, page, repo,
            () -> api.getCommits(repo, commitHash, page).getCommits());
  }
}

package com.welvitro.ccollab.datamodel.remotesystem.azure.service;

import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.azure.api.AzureAPI;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitCommit;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileContent;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemApiService;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class AzureGitApiService extends RemoteSystemApiService {

  private AzureAPI api;

  public AzureGitApiService(RemoteSystem remoteSystem, AzureAPI api) {
    this.remoteSystem = remoteSystem;
    this.api = api;
  }

  @Override
  protected Callable<FileContent> getFileContentLoader(String sha, String filename, Serializable repo) {
    // The API call is deferred until the loader runs; repo is not used, so content is looked up by
    // filename and sha alone.
    return () -> new FileContent(api.getFileContent(filename, sha));
  }

  @Override
  public AzureGitCommit getCommit(String repo, String sha) throws ExecutionException {
    // The lambda supplies the commit when the cache has none for this remote system id, sha and
    // repo; the cached value must be an AzureGitCommit.
    return getCache().getCommit(remoteSystem.getId(), sha, repo, () -> api.getCommit(sha));
  }
}

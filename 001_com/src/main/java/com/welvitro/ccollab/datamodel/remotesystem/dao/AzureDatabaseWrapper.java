/*
 * Routes the repository-URI lookup of a remote system through AzureGitUrlUtil with the shared
 * engine, and inherits every other DatabaseWrapper query unchanged.
 */
package com.welvitro.ccollab.datamodel.remotesystem.dao;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUrlUtil;

public class AzureDatabaseWrapper extends DatabaseWrapper {
    public AzureDatabaseWrapper(Engine engine) {
        super(engine);
    }

    /**
     * Replaces the base lookup, which asks the engine directly.
     */
    @Override
    public RemoteSystem remoteSystemByRepoUri(String repoUri) {
        return AzureGitUrlUtil.azureGitRemoteSystemByRepo(repoUri, engine);
    }
}

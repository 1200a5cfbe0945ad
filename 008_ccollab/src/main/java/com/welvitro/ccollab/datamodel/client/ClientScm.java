/*
 * Immutable client-side record of one SCM connection: an id, a title, a provider token, an SCM
 * configuration and connection parameters, all fixed at construction and returned by the IScm
 * getters. The SCM system itself is not stored; it is resolved from the provider token whenever it
 * is asked for.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.api.IScm;
import com.welvitro.ccollab.datamodel.api.IScmConfig;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;

public class ClientScm extends ClientModelObject implements IScm
{
    private final String title;
    private final String provider;
    private final IScmConfig scmConfig;
    private final IScmConnectionParameters connectionParams;

    public ClientScm(int id, String title, String provider, IScmConfig scmConfig, IScmConnectionParameters connectionParams)
    {
        super(id);
        this.title = title;
        this.provider = provider;
        this.scmConfig = scmConfig;
        this.connectionParams = connectionParams;
    }

    public String getTitle()
    {
        return title;
    }

    public String getProvider()
    {
        return provider;
    }

    /**
     * Looks the system up from the provider token through ScmUtils on every call, so nothing is
     * cached in this object.
     */
    public IScmSystem getScmSystem()
    {
        return ScmUtils.getScmSystemFromToken(provider);
    }

    public IScmConfig getScmConfig()
    {
        return scmConfig;
    }

    public IScmConnectionParameters getConnectionParams()
    {
        return connectionParams;
    }
}

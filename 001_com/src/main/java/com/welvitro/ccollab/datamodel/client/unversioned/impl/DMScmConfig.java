/*
 * Pairs a numeric id and a title with a token string as a configuration record that GWT RPC can
 * send. The public constructor fixes all three values, and the IScmConfig getters read them.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.unversioned.IScmConfig;
import com.welvitro.util.ToStringBuilder;

public class DMScmConfig implements IScmConfig, IsSerializable
{
    private int id;
    private String title;

    private String scmToken;

    /**
     * Leaves the id at 0 and both strings null. Because it is private, only code inside this class
     * can call it, while the public constructor requires all three values.
     */
    @SuppressWarnings("unused")
    private DMScmConfig()
    {
    }

    public DMScmConfig(final int id, final String title, final String scmToken)
    {
        this.id = id;
        this.title = title;
        this.scmToken = scmToken;
    }

    @Override
    public int getScmConfigId()
    {
        return id;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public String getScmToken()
    {
        return scmToken;
    }

    @Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this);

        builder.append("id", id);
        builder.append("title", title);
        builder.append("scmToken", scmToken);

        return builder.toString();
    }
}

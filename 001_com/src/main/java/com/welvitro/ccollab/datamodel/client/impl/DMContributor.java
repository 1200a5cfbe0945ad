/*
 * Extends DMUser with an initials string. Instances are built from a nested InitData that wraps
 * DMUser's own InitData together with the initials.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

@Convertible
public class DMContributor extends DMUser implements IContributor, ICopyable<DMContributor>, IsSerializable
{
    @Convert
    private String initials;

    /**
     * Unpacks the bundle into the private constructor, which hands the user part to DMUser.
     */
    public DMContributor(InitData initData)
    {
        this(initData.superInitData, initData.initials);
    }

    private DMContributor(DMUser.InitData superInitData, String initials)
    {
        super(superInitData);

        this.initials = initials;
    }

    protected DMContributor()
    {
    }

    /**
     * Builds a new instance from DMUser's getInitData() and the same initials, rather than
     * returning this one.
     */
    @Override
    public DMContributor copy()
    {
        return new DMContributor(getInitData(), initials);
    }

    @Override
    public String getInitials()
    {
        return initials;
    }

    @Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("super()", super.toString());
        builder.append("initials", initials);
        return builder.toString();
    }

    /**
     * Inside this class the simple name InitData means the nested type below, not DMUser.InitData,
     * so this returns the bundle the public constructor accepts.
     */
    protected InitData getContributorInitData()
    {
        return new InitData(super.getInitData(), initials);
    }

    public static class InitData
    {
        private final DMUser.InitData superInitData;
        private final String initials;

        public InitData(DMUser.InitData superInitData, String initials)
        {
            this.superInitData = superInitData;
            this.initials = initials;
        }
    }
}

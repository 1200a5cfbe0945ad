/*
 * Read-only wrapper over a LicenseCountReachedData record that gives the user it refers to, loaded
 * by id through the engine, and the recorded action date.
 */
package com.welvitro.ccollab.datamodel;

import java.util.Date;

public class LicenseCountReached extends EngineObjectBase<LicenseCountReached,LicenseCountReachedData>
{
    public static final LicenseCountReached[] EMPTY_ARRAY = new LicenseCountReached[0];

    public LicenseCountReached(Engine engine, LicenseCountReachedData instanceData)
    {
        super(engine, instanceData);
    }

    public User getUser()
    {
        return getEngine().loadEngineObjectById(User.class, data.userId);
    }

    public Date getActionDate()
    {
        return data.actionDate;
    }
}

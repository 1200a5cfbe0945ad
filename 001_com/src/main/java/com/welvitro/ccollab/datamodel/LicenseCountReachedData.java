package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Date;
import java.util.Map;

/**
 * Records one refusal of a user for want of a free license, and when it happened.
 */
public class LicenseCountReachedData extends DataObjectBase<LicenseCountReached, LicenseCountReachedData>
{
    public Integer userId = Integer.valueOf(0);
    public Date actionDate = new Date();

    @Override
    public void getValidators(Map<String, DataValidator> validators)
    {
        super.getValidators(validators);
        validators.put("userId", DataValidator.getObjectId().setForeignKey(UserData.class, false));
    }

    public void initialize(Integer userId, Date actionDate)
    {
        this.userId = userId;
        this.actionDate = actionDate;
    }
}

/*
 * Carries a license node id and a company key as a GWT-serializable value behind the ILicenseInfo
 * getters.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.unversioned.ILicenseInfo;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;

/**
 * Datamodel version of the {@link ILicenseInfo} interface.
 */
@Convertible
public class DMLicenseInfo implements ILicenseInfo, IsSerializable {

    @Convert
    private String companyKey;
    @Convert
    private String nodeID;

    /**
     * No-argument constructor for serialization; both fields stay null.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected DMLicenseInfo() {
    }

    /**
     * The node id comes first here, although the company key is declared first; both are String,
     * so swapping them still compiles.
     */
    public DMLicenseInfo(String nodeID, String companyKey) {
        this.nodeID = nodeID;
        this.companyKey = companyKey;
    }


    @Override
    public String getCompanyKey() {
        return companyKey;
    }

    @Override
    public String getLicenseNodeID() {
        return nodeID;
    }

}

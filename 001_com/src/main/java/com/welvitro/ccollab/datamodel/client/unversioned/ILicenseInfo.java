/*
 * Exposes a license's company key and node id as strings.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.user.client.rpc.IsSerializable;

public interface ILicenseInfo extends IsSerializable {
    public String getCompanyKey();

    public String getLicenseNodeID();
}

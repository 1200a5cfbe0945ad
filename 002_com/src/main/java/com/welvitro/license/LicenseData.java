package com.welvitro.license;

import java.util.Date;

/**
 * What a licence code grants to one machine. This build decodes no licence codes, so it never
 * produces one.
 */
public interface LicenseData {

    LicenseProduct getProduct();

    int getSeats();

    Date getExpiration();

    Date getUpgradeExpiration();
}

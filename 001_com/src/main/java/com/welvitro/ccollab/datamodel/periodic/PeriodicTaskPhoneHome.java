/*
 * Refreshes the license every hour: it logs the company key and upgrade expiration of the stored
 * license code when one exists, then reloads the code from the public server. The manager only
 * adds this task when phone-home is allowed.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseCode;
import com.welvitro.ccollab.datamodel.LicenseManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs the stored license details and reloads the license code from the public server.
 */
public class PeriodicTaskPhoneHome implements IPeriodicTask
{
    private static final Log LOG = LogFactory.getLog( PeriodicTaskPhoneHome.class );

    @Override
    public long getInitialDelay( Engine engine )
    {
        // First run 120000 ms (two minutes) after scheduling, then every 3600000 ms (one hour).
        return 120000L;
    }

    @Override
    public long getTimeBetweenRuns( Engine engine )
    {
        return 3600000L;
    }

    @Override
    public String getTitle()
    {
        return "License Updater";
    }

    @Override
    public void run( Engine engine )
    {
        LicenseCode licenseCode = LicenseManager.getStoredLicenseCode( engine );
        if( licenseCode != null )
        {
            LOG.info( "License company key: " + licenseCode.getCompanyKey() );
            LOG.info( "License upgrades until: " + licenseCode.getUpgradeExpirationDate() );
        }

        // Runs even when no stored code was found; anything thrown here is logged by the runnable,
        // and the task stays scheduled.
        LicenseManager.reloadLicenseCodeFromPublicServer( engine, null );
    }
}

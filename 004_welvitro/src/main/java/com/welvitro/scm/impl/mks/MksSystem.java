/*
 * Describes the mks-token source control system to the rest of the program through a single shared
 * INSTANCE: fixed display names, capability flags and label text. It also provides the entry
 * points that build an MksClientConfiguration. Both getClientConfiguration overloads rely on
 * MksClientConfiguration.fromOptions. The checkout overload also validates the given path, as a
 * sandbox when it is a directory and as a member otherwise. Versions and changelist ids pass
 * through unchanged, and the access-check and server-mapping hooks do nothing or answer false.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class MksSystem implements IScmSystem
{
    /**
     * Two captions, in order: the server path, then the revision.
     */
    private static final Tuple<String> NAMED_VERSION_DESCRIPTION = new Tuple<String>( "Server path", "Revision" );
    /**
     * Only the first connection label is set; the remaining four are passed as null.
     */
    private static final IScmConnectionParameterLabels CONFIGURATION_LABELS = new ScmConnectionParameterLabels( "Connection Name", null, null, null, null );
    public static final String TOKEN = "mks";
    public static final MksSystem INSTANCE = new MksSystem();

    /**
     * Private, so INSTANCE stays the only object of this class.
     */
    private MksSystem()
    {
    }

    @Override
    public String getName()
    {
        return "PTC Integrity";
    }

    @Override
    public String getVendorName()
    {
        return "PTC";
    }

    @Override
    public String getToken()
    {
        return TOKEN;
    }

    @Override
    public Set<String> getTokenAliases()
    {
        return Collections.emptySet();
    }

    @Override
    public boolean supportsCheckingAccessPermission()
    {
        return false;
    }

    @Override
    public boolean supportsLocalAtomicChangelists()
    {
        return true;
    }

    @Override
    public boolean supportsDiffs()
    {
        return false;
    }

    @Override
    public boolean supportsSubmittedAtomicChangelists()
    {
        return true;
    }

    @Override
    public String getLocalAtomicChangelistsText()
    {
        return "Pending Change Packages";
    }

    @Override
    public String getSubmittedAtomicChangelistsText()
    {
        return "Change Packages";
    }

    @Override
    public MksClientConfiguration getClientConfiguration( IScmOptions options, IAskUser askUser, IProgressMonitor monitor ) throws ScmConfigurationException
    {
        try
        {
            // A communication failure while reading the options is rethrown as
            // ScmConfigurationException, with the same message and the original as cause.
            return MksClientConfiguration.fromOptions( options, monitor );
        }
        catch( ScmCommunicationException e )
        {
            throw new ScmConfigurationException( e.getMessage(), e );
        }
    }

    @Override
    public IScmClientConfiguration getClientConfiguration( File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor ) throws ScmConfigurationException
    {
        try
        {
            // Two work units: one for reading the options and one for validating the checkout.
            monitor.beginTask( "Checking MKS configuration for " + checkout, 2 );
            MksClientConfiguration clientConfig = MksClientConfiguration.fromOptions( options, new SubProgressMonitor( monitor, 1 ) );

            // A directory is validated as a sandbox and anything else as a single member. A path
            // that does not exist is not a directory, so it takes the member branch.
            if( checkout.isDirectory() )
            {
                MksCommandSandboxInfo.validate( clientConfig, checkout, new SubProgressMonitor( monitor, 1 ) );
            }
            else
            {
                MksCommandMemberInfo.validate( clientConfig, checkout, new SubProgressMonitor( monitor, 1 ) );
            }

            return clientConfig;
        }
        catch( ScmCommunicationException e )
        {
            // Unlike the options-only overload, a communication failure here, whether from reading
            // the options or from validating the checkout, yields null instead of an exception.
            // The cause is logged only at debug level.
            ScmUtils.getLog().debug( e );
            return null;
        }
    }

    @Override
    public String formatVersion( String versionNumber )
    {
        return versionNumber;
    }

    @Override
    public String formatChangelist( String changeId )
    {
        return changeId;
    }

    @Override
    public String formatClientConfiguration( IScmConnectionParameters params )
    {
        // The configuration is shown as its first connection parameter only, the one field that
        // has a label in CONFIGURATION_LABELS.
        return params.getConfigA();
    }

    @Override
    public IScmConnectionParameterLabels getClientConfigurationLabels()
    {
        return CONFIGURATION_LABELS;
    }

    @Override
    public Tuple<String> getNamedVersionDescription()
    {
        return NAMED_VERSION_DESCRIPTION;
    }

    /**
     * Returns without checking anything and without throwing; supportsCheckingAccessPermission
     * reports false.
     */
    @Override
    public void checkAccessPermission( IScmOptions options, IAskUser askUser, String depotPath, String user, InetAddress host, IProgressMonitor monitor ) throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException
    {
    }

    @Override
    public boolean canMapToServer( IScmConnectionParameters config )
    {
        // Connection parameters are never matched to a server, and initializeServer below has an
        // empty body.
        return false;
    }

    @Override
    public void initializeServer( IScmServer server, IScmConnectionParameters connectionParams )
    {
    }
}

/*
 * Singleton enum that serves as the RTC entry point of the SCM system interface. It supplies fixed
 * display text, reports diffs, access checks and local or submitted atomic changelists as
 * unsupported, and builds client configurations. Configuration building goes through a registry of
 * named IConfigFactory objects filled by register. When the options name a factory, the call is
 * routed to it. Otherwise the plain RtcClientConfiguration is built for the options-only overload,
 * and null is returned for the checkout overload.
 */
package com.welvitro.scm.impl.rtc;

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
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Plugin for the RTC service.
 */
public enum RtcSystem implements IScmSystem
{
    INSTANCE;

    /**
     * Factories keyed by their own name(), shared by every caller of the single INSTANCE; the
     * concurrent map lets registration and lookup run from different threads, and a later factory
     * with the same name replaces the earlier one.
     */
    Map<String, IConfigFactory> configFactories = new ConcurrentHashMap<String,RtcSystem.IConfigFactory>();

    public void register(IConfigFactory factory)
    {
        configFactories.put(factory.name(), factory);
    }

    @Override
    public boolean canMapToServer(IScmConnectionParameters config)
    {
        // No connection parameters are ever mapped to a server by this system.
        return false;
    }

    @Override
    public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user, InetAddress host, IProgressMonitor monitor)
                    throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException
    {
        //TODO: find a good implementation in RTC SDK
    }

    @Override
    public String formatChangelist(String changeId)
    {
        return changeId;
    }

    @Override
    public String formatClientConfiguration(IScmConnectionParameters connectionParams)
    {
        // With configA "repo1" and configB "compA" the result is "Team Repository: repo1 -
        // Component: compA"; with configB null or "" it is just "Team Repository: repo1", while a
        // blank configB of spaces is still appended because isEmpty does not trim.
        String config = "Team Repository: " + connectionParams.getConfigA();
        if (!StringUtils.isEmpty(connectionParams.getConfigB()))
            config += " - Component: " + connectionParams.getConfigB();
        return config;
    }

    @Override
    public String formatVersion(String versionNumber)
    {
        return versionNumber;
    }

    /**
     * Looks up a registered factory by exact name; an unregistered name becomes a
     * ScmConfigurationException instead of null, so both getClientConfiguration overloads report
     * it the same way.
     */
    private IConfigFactory configFactory(String factoryName) throws ScmConfigurationException
    {
        IConfigFactory factory = configFactories.get(factoryName);
        if(factory ==null)
            throw new ScmConfigurationException("No RTC Implementation registerd for: " + factoryName);
        return factory;
    }

    @Override
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException
    {
        try
        {
            // Any failure while building the configuration leaves here as a
            // ScmConfigurationException. A registered implementation named by the options makes
            // it; else the plain RTC client does.
            if (StringUtils.isNotBlank(options.getRtcImpl()))
                return configFactory(options.getRtcImpl()).getClientConfiguration(options, monitor);
            return new RtcClientConfiguration(options);
        }
        catch( Throwable t )
        {
            // Configuration errors, including the unregistered-name error from configFactory, pass
            // through unchanged rather than being wrapped a second time.
            if( t instanceof ScmConfigurationException )
            {
                throw (ScmConfigurationException) t;
            }
            // A class missing at runtime surfaces as NoClassDefFoundError; it is reported with a
            // setup message and without the original cause attached.
            if( t instanceof NoClassDefFoundError )
            {
                throw new ScmConfigurationException("RTC Integration is not configured properly. Make sure that RTC plain libraries have been copied to the Tomcat server.");
            }
            // Every other Throwable, Errors included, is wrapped with its cause kept.
            throw new ScmConfigurationException("Error occurred while creating RtcClientConfiguration", t);
        }
    }

    @Override
    public IScmClientConfiguration getClientConfiguration( File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException
    {
        // Only a registered implementation named by the options reads a working copy.
        if (options == null || StringUtils.isBlank(options.getRtcImpl()))
            return null;
        // An unregistered name throws here, and unlike the options-only overload, exceptions from
        // the factory are not caught or wrapped.
        return configFactory(options.getRtcImpl()).getClientConfiguration(checkout, options, monitor);
    }

    @Override
    public IScmConnectionParameterLabels getClientConfigurationLabels()
    {
        // Labels for the three connection parameters; the first two match the prefixes used in
        // formatClientConfiguration.
        return new ScmConnectionParameterLabels("Team Repository", "Component", "Component UUID");
    }

    @Override
    public String getLocalAtomicChangelistsText()
    {
        return "Active Changesets";
    }

    @Override
    public String getName()
    {
        return "Rational Team Concert";
    }

    @Override
    public Tuple<String> getNamedVersionDescription()
    {
        return new Tuple<String>("File Path", "Version Name");
    }

    @Override
    public String getSubmittedAtomicChangelistsText()
    {
        return "Changesets";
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
    public String getVendorName()
    {
        return "IBM Rational";
    }

    @Override
    public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams)
    {
    }

    @Override
    public boolean supportsCheckingAccessPermission()
    {
        return false;
    }

    @Override
    public boolean supportsDiffs()
    {
        return false;
    }

    @Override
    public boolean supportsLocalAtomicChangelists()
    {
        return false;
    }

    @Override
    public boolean supportsSubmittedAtomicChangelists()
    {
        return false;
    }

    /** Token used for this system */
    public static final String TOKEN = "rtc";

    /**
     * Pluggable builder of RTC client configurations; name() is its registry key, and the two
     * methods mirror the two RtcSystem overloads without the askUser argument.
     */
    public interface IConfigFactory
    {
        String name();
        IScmClientConfiguration getClientConfiguration(IScmOptions options, IProgressMonitor monitor) throws ScmConfigurationException;
        IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IProgressMonitor monitor) throws ScmConfigurationException;
    }
}

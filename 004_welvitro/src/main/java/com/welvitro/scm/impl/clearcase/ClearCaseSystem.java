/*
 * Singleton that describes ClearCase to the SCM framework through fixed names, capability flags
 * and pass-through formatting, and that builds client configurations. When the options carry a
 * remote-client server URL, a CcrcConnection is validated and wrapped. Otherwise
 * getBaseClearCaseConfiguration picks a context directory and runs a host-info command through
 * cleartool, falling back to a "ct" alias when the default executable is missing, then builds a
 * ClearCaseClientConfiguration. The checkout-specific variant also validates the given path and
 * can update a snapshot view, and it returns null rather than throwing when the path cannot be
 * handled.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUncontrolledFileException;
import com.welvitro.scm.impl.SCMSubmittedChangelistText;
import com.welvitro.scm.impl.common.AliasCommand;
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Implementation of {@link IScmSystem} interface that describes ClearCase and 
 * provides methods to work with ClearCase scm clients.
 */
public class ClearCaseSystem implements IScmSystem
{
    private static final Log LOG = LogFactory.getLog(ClearCaseSystem.class);

    private static final ScmConnectionParameterLabels CONFIGURATION_LABELS = new ScmConnectionParameterLabels("Server host name");
    private static final String CM_API_NOT_FOUND = "Rational CM API for ClearCase Remote Client not found";

    /**
     * Key looked up among the shell aliases when the default cleartool executable cannot be run.
     */
    private static final String CLEARTOOL_ALIAS = "ct";
    private static final Tuple<String> NAMED_VERSION_DESCRIPTION = new Tuple<String>(new String[] {"Server path", "Version name"});

    /**
     * The constructor is private, so callers share this one instance.
     */
    public static final ClearCaseSystem INSTANCE = new ClearCaseSystem();
    public static final String TOKEN = "clearcase";

    private ClearCaseSystem()
    {
    }

    @Override public String getName()
    {
        return "ClearCase";
    }

    @Override public String getToken()
    {
        return TOKEN;
    }

    @Override public Set<String> getTokenAliases()
    {
        return Collections.emptySet();
    }

    @Override public String getVendorName()
    {
        return "IBM Rational";
    }

    @Override public boolean supportsCheckingAccessPermission()
    {
        return false;
    }

    @Override public boolean supportsLocalAtomicChangelists()
    {
        return true;
    }

    @Override public boolean supportsDiffs()
    {
        return false;
    }

    @Override public boolean supportsSubmittedAtomicChangelists()
    {
        return true;
    }

    @Override public String getLocalAtomicChangelistsText()
    {
        return "Activities";
    }

    @Override public String getSubmittedAtomicChangelistsText()
    {
        return SCMSubmittedChangelistText.CLEARCASE.plural;
    }

    @Override
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException
    {
        // A NoClassDefFoundError means the remote-client API classes are absent at run time; it is
        // turned into a configuration error with a fixed message.
        if(StringUtils.isNotEmpty(options.getCcrcServerUrl())) {
            try {
                final CcrcConnection connection;

                connection = new CcrcConnection(options.getCcrcServerUrl(), options.getCcrcUser(), options.getCcrcPasswd());
                connection.validate(monitor);

                return new CcrcClientConfiguration(connection);
            }
            catch (NoClassDefFoundError nde) {
                throw new ScmConfigurationException(CM_API_NOT_FOUND, nde);
            }
        }

        // Without a configured view directory, the default working directory gives the context for
        // the host-info query.
        File contextDir = options.getClearcaseViewDirectory();
        if(contextDir == null) {
            contextDir = PathUtils.getDefaultWorkingDirectory();
        }

        try {
            return getBaseClearCaseConfiguration(contextDir, options, monitor);
        }
        catch (ScmCommunicationException e) {
            throw new ScmConfigurationException(e.getMessage(), e);
        }
    }
    
	@Override
	public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException
	{
        // The remote path takes two units. The result of CcrcFile.fromFile is discarded, because
        // the call only proves the checkout is reachable. A communication failure returns null,
        // meaning this system does not handle the checkout.
        if(StringUtils.isNotEmpty(options.getCcrcServerUrl())) {
            monitor.beginTask("Query ClearCase Remote Client/Team Explorer configuration for "+checkout, 2);
            try {
                final CcrcConnection connection;

                connection = new CcrcConnection(options.getCcrcServerUrl(), options.getCcrcUser(), options.getCcrcPasswd());
                connection.validate(new SubProgressMonitor(monitor, 1));

                CcrcFile.fromFile(connection.getProvider(), checkout, new SubProgressMonitor(monitor, 1));

                return new CcrcClientConfiguration(connection);
            }
            catch(NoClassDefFoundError nde) {
                throw new ScmConfigurationException(CM_API_NOT_FOUND, nde);
            }
            catch (ScmCommunicationException e) {
                LOG.debug(e);
                return null;
            }
            finally {
                monitor.done();
            }
        }

		// Three units: base configuration, path validation, and the optional snapshot update.
		monitor.beginTask("Query ClearCase configuration for "+checkout, 3);
		try {
			ClearCaseClientConfiguration clientConfig = getBaseClearCaseConfiguration(checkout, options, new SubProgressMonitor(monitor,1));
			// The base configuration is built from the raw path and canonicalization comes
			// afterwards, so only the validation below sees the canonical path.
			checkout = ClearCaseUtils.canonicalize(checkout);
			
			// A plain directory must resolve a view root. An existing file or view-extended path
			// must pass a describe. A path that does not exist skips validation, since it may be a
			// deleted file.
			if (!ClearCaseUtils.isViewExtendedPath(checkout.getPath()) && checkout.isDirectory()) {
				/*
				 * Ensure that the server path of the entire view can be determined
				 */
				clientConfig.getViewRoot(new SubProgressMonitor(monitor,1));
			} else if (checkout.exists()) {
				/*
				 * Ensure that the path is a ClearCase path (if is has metadata - supports undo check out - still have to determine. could be deleted)
				 */
				ClearCaseCommandDescribe.validateClearCaseFile(clientConfig, checkout, null, new SubProgressMonitor(monitor,1));
			}

			// The snapshot view is updated only when the option asks for it; otherwise the unit is
			// simply marked as worked.
			if (options.isClearcaseUpdateSnapshot()) {
				ClearCaseCommandUpdate.update(clientConfig, new SubProgressMonitor(monitor,1));
			} else {
				monitor.worked(1);
			}
			
			return clientConfig;
		} catch (CommandLineExeMissingException e) {
			LOG.debug(e);
			return null;
		} catch (ScmUncontrolledFileException e) {
			LOG.debug(e);
			return null;
		} catch (ScmCommunicationException e) {
			LOG.debug(e);
			return null;
		} finally {
			monitor.done();
		}
	} 
	
	private ClearCaseClientConfiguration getBaseClearCaseConfiguration(File path, IScmOptions options, IProgressMonitor monitor) throws ScmCommunicationException {
		// Determine the context directory
		File contextDir = null;
		// A "/.@@" marker after the first character marks a dynamic-view extended path. For
		// "/view/x/.@@/main/2" the context directory becomes "/view/x".
		int index = path.getPath().indexOf("/.@@");
		if (index > 0) {
			// if in a dynamic view, extract the view root and use that as the context directory
			contextDir = new File(path.getPath().substring(0,index));
		} else {
			// An existing non-file path is its own context; otherwise the parent is used. A
			// relative name such as "a.txt" has a null parent and throws
			// ScmUncontrolledFileException.
			contextDir = path.exists() && !path.isFile() ? path : path.getParentFile();
			if (contextDir==null || !contextDir.isDirectory())
				throw new ScmUncontrolledFileException(ClearCaseSystem.INSTANCE, path);
		}
		
		// Without a configured executable the bare name "cleartool" is run, and the command line
		// resolves it.
		String cleartoolExe = options.getClearcaseExe() == null ? "cleartool" : options.getClearcaseExe().getPath();

		// Read the host name using the ClearCase client
		String hostName;
		try {
			// The probe configuration has no host name yet, because finding the host name is the
			// purpose of this call.
			hostName = ClearCaseCommandHostInfo.getHostInfo(new ClearCaseClientConfiguration(cleartoolExe, contextDir, null), monitor);
		}
		catch(CommandLineExeMissingException e) {
			// ct exe doesn't work, look for alias
			if(options.getClearcaseExe() == null) {
				// The alias is looked up only when no executable was configured; if it yields
				// null, the original exception is rethrown below.
				cleartoolExe = findCleartoolAlias();
			}

			// The retry uses a NullProgressMonitor, so it reports no progress to the caller's
			// monitor.
			if(cleartoolExe != null) {
				//TODO: this doesn't seem right to pass NullProgressMonitor
				hostName = ClearCaseCommandHostInfo.getHostInfo(new ClearCaseClientConfiguration(cleartoolExe, contextDir, null),
						new NullProgressMonitor());
			}
			else {
				throw e;
			}
		}

		// The returned configuration carries whichever executable succeeded together with the host
		// name it reported.
		ClearCaseClientConfiguration clientConfig = new ClearCaseClientConfiguration(cleartoolExe, contextDir, hostName);
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Using "+clientConfig);
		}
		
		return clientConfig;
	}

	@Override public String formatVersion(String versionNumber)
	{
		return versionNumber;
	}

	@Override public String formatChangelist(String changeId)
	{
		return changeId;
	}

	/**
	 * Config A holds the server host name, matching the single label in CONFIGURATION_LABELS.
	 */
	@Override public String formatClientConfiguration(IScmConnectionParameters params)
	{
		return params.getConfigA();
	}

	@Override public IScmConnectionParameterLabels getClientConfigurationLabels()
	{
		return CONFIGURATION_LABELS;
	}

	@Override public Tuple<String> getNamedVersionDescription()
	{
		return NAMED_VERSION_DESCRIPTION;
	}

	/**
	 * Does nothing, consistent with supportsCheckingAccessPermission returning false.
	 */
	@Override public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user, InetAddress host, IProgressMonitor monitor)
		throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException
	{
	}

	@Override public boolean canMapToServer(IScmConnectionParameters config)
	{
		return false;
	}

	@Override public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams)
	{
	}

    /**
     * Returns null when the alias command fails, reports no aliases, or has no "ct" entry; a found
     * alias is logged at info level.
     */
    private static String findCleartoolAlias() {
        try {
            final Map<String, String> aliases = AliasCommand.findAliases(new NullProgressMonitor());
            final String alias;

            if(aliases == null) {
                return null;
            }

            alias = aliases.get(CLEARTOOL_ALIAS);
            if(alias == null) {
                return null;
            }

            LOG.info(MessageFormat.format("Found cleartool alias \"{0}\"", alias));
            return alias;
        }
        catch (ScmCommunicationException e) {
            LOG.debug("ct alias not found");
            return null;
        }
    }
}

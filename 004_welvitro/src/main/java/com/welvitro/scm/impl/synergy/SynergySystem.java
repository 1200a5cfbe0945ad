/*
 * Describes the Synergy source control backend to the rest of the program: fixed display names,
 * token and alias, capability flags, and formatting of changelist, version and connection values.
 * Its main work is building a client configuration: it starts a web or classic ccm client for a
 * checkout, reads the client's connection parameters and current login, and wraps all three in a
 * SynergyClientConfiguration. Most other members return constants or do nothing.
 */
package com.welvitro.scm.impl.synergy;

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
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Enum with one constant, so every caller shares INSTANCE and no other instance can be created.
 */
public enum SynergySystem implements IScmSystem {
  INSTANCE;
  public static final String TOKEN = "synergy";

  public boolean canMapToServer(IScmConnectionParameters config) {
    return false;
  }

  public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user, InetAddress host, IProgressMonitor monitor) throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException {
  }

  public boolean supportsCheckingAccessPermission() {
    return false;
  }

  public String formatChangelist(String changeId) {
    return changeId;
  }

  /**
   * Joins the five connection values with semicolons in A to E order, with null values becoming
   * empty strings. With only configA set to "db" the result is "db;;;;", so there are always four
   * separators.
   */
  public String formatClientConfiguration(IScmConnectionParameters params) {
    String configA = StringUtils.defaultString(params.getConfigA());
    String configB = StringUtils.defaultString(params.getConfigB());
    String configC = StringUtils.defaultString(params.getConfigC());
    String configD = StringUtils.defaultString(params.getConfigD());
    String configE = StringUtils.defaultString(params.getConfigE());

		return configA + ";" + configB + ";" + configC + ";" + configD + ";" + configE;
	}

	public String formatVersion(String versionNumber) {
    return versionNumber;
  }

  /**
   * Uses the default working directory from PathUtils as the checkout.
   */
  public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException {
    return getClientConfiguration(PathUtils.getDefaultWorkingDirectory(), options, askUser, monitor);
	}

  public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException {
    // Three units of work, one each for starting the client, reading its parameters and reading
    // the login.
    monitor.beginTask("Determining Synergy configuration", 3);
    File ccmExe = options.getCcmExe();
    ISynergyClient client;
		IScmConnectionParameters configParams;
    String userName;
    try {
			// A server URL that is not null, empty or whitespace selects the web client; otherwise
			// the classic client is started with the engine host.
			if (StringUtils.isNotBlank(options.getCcmServerUrl())) {
        client = SynergyWebClient.create(ccmExe, checkout, options.getCcmUser(), options.getCcmPasswd(), options.getCcmDatabasePath(), options.getCcmLocalDatabasePath(), options.getCcmServerUrl(), null, options.getCcmRemoteClient(), new SubProgressMonitor(monitor, 1));
      } else {
        client = SynergyClassicClient.create(ccmExe, checkout, options.getCcmUser(), options.getCcmPasswd(), options.getCcmEngineHost(), options.getCcmDatabasePath(), options.getCcmLocalDatabasePath(), null, options.getCcmRemoteClient(), new SubProgressMonitor(monitor, 1));
			}
      configParams = client.getConfigParams(new SubProgressMonitor(monitor, 1));
      userName = client.getCurrentUserLogin(new SubProgressMonitor(monitor, 1));
    } catch (CommandLineExeMissingException e) {
      // A missing ccm executable yields null rather than an exception, so callers must treat null
      // as Synergy being unavailable.
      return null; // ccm not on path
    } catch (ScmCommunicationException e) {
      // Communication failures while starting the client or querying it surface as configuration
      // errors, keeping the original as cause.
      throw new ScmConfigurationException(e.getMessage(), e);
    }
    monitor.done();
    return new SynergyClientConfiguration(client, configParams, userName);
  }

  public IScmConnectionParameterLabels getClientConfigurationLabels() {
    return new ScmConnectionParameterLabels("Database", "Engine Host", "Project", "Server URL");
	}

  public String getLocalAtomicChangelistsText() {
    return "Pending Tasks";
  }

  public String getName() {
    return "Rational Synergy";
	}

  public Tuple<String> getNamedVersionDescription() {
    return new Tuple<String>("Name", "Version", "Type", "Instance");
  }

	public String getSubmittedAtomicChangelistsText() {
    return "Completed Tasks";
  }

  public String getToken() {
    return TOKEN;
	}

	public Set<String> getTokenAliases()
	{
  	// The returned set is immutable and holds the single alias "ccm".
  	return Collections.singleton("ccm");
	}

  public String getVendorName() {
    return "IBM";
  }

  public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams) {
  }

  public boolean supportsDiffs() {
    return false;
	}

  public boolean supportsLocalAtomicChangelists() {
    return true;
  }

  public boolean supportsSubmittedAtomicChangelists() {
    return true;
  }
}

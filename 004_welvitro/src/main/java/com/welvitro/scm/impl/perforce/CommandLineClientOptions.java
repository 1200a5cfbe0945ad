/*
 * Collects the settings used to run Perforce commands. The main constructor runs the
 * client-version query, then `p4 set`, then `p4 info`. For each value, explicit options win over
 * the `p4 set` environment, which wins over built-in defaults. `p4 info` fills in the client and
 * user only if they are still empty, and it supplies the server version and address. The second
 * constructor only stores what it is given and leaves both versions null, which is how the
 * temporary configuration used for `p4 info` is built.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmConfigurationException;

import java.io.File;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

class CommandLineClientOptions {
	/**
	 * Null when `p4 info` reported no server version, and always null for instances built by the
	 * second constructor. isServerVersionAtLeast then answers false.
	 */
	final PerforceServerVersion p4serverVersion;
	final PerforceServerVersion p4clientVersion;
	final String p4command;
	final String p4port;
	final String p4user;
	final boolean specifyCommandCharset;
	final String p4charset;
	final boolean changeContentTrigger;
	final boolean ignoreIntegrationHistory;
	final String serverAddress;
	/**
	 * Not final, so setPassword can replace it after construction.
	 */
	String password;
	String ticket;
	final String p4client;

	public CommandLineClientOptions(IScmOptions options, IProgressMonitor monitor) throws ScmConfigurationException,
			ScmCommunicationException {
		// The progress budget is 100 units: `p4 set` takes 10 and `p4 info` takes 90.
		monitor.beginTask("Creating Perforce Configuration", 100);

		if (options.getP4() != null) {
			File p4File = options.getP4();
			// A directory cannot be run, so plain "p4" is used instead.
			if (p4File.exists() && p4File.isDirectory()) {
				p4command = "p4"; // a directory is not an executable, so
									// fall back to the default command
			} else {
				p4command = options.getP4().getPath();
			}
		} else {
			p4command = "p4";
		}

		this.changeContentTrigger = options.isP4ChangeContentTrigger();

		// Determine the client version first
		PerforceCommandClientVersion clientVerCmd = new PerforceCommandClientVersion(p4command);
		// Runs first, with a NullProgressMonitor, so it reports no progress. Its result needs only
		// the command path.
		CommandLine.executeCommandLine(clientVerCmd, new NullProgressMonitor());
		this.p4clientVersion = clientVerCmd.getClientVersion();

		PerforceCommandSet p4set = new PerforceCommandSet(p4command);
		CommandLine.executeCommandLine(p4set, new SubProgressMonitor(monitor, 10));

		Properties perforceEnvironment = p4set.getData();

		String envp4port = StringUtils.defaultIfEmpty(options.getP4Port(), perforceEnvironment.getProperty("p4port"));
		// Example: with no port in the options and none from `p4 set`, this becomes
		// "perforce:1666". An empty string counts as missing at both steps.
		this.p4port = StringUtils.defaultIfEmpty(envp4port, "perforce:1666");
		// Rejects loopback addresses before any server query is made.
		if (PerforceSystem.isLoopbackP4port(this.p4port)) {
			throw new ScmConfigurationException("'p4port' must be specified as an external address, not loopback ('" +this.p4port + "')");
		}

		this.password = options.getP4Passwd();
		this.ignoreIntegrationHistory = options.getP4IgnoreIntegrationHistory();

		// Client and user are held in temporaries because `p4 info` may still fill them in. At
		// this point they can be null.
		String tempP4Client = StringUtils.defaultIfEmpty(options.getP4Client(), perforceEnvironment.getProperty("p4client"));
		String tempP4User = StringUtils.defaultIfEmpty(options.getP4User(), perforceEnvironment.getProperty("p4user"));

		p4charset = StringUtils.defaultIfEmpty(options.getP4Charset(), perforceEnvironment.getProperty("p4charset"));
		boolean specifyCommandCharset = options.getSpecifyP4CommandCharset();
		// Carries a null server address and no versions. It exists only so that `p4 info` runs
		// with the port, user, client, charset and password known so far.
		CommandLineClientOptions tempClientConfig = new CommandLineClientOptions(p4command, p4port, tempP4User, tempP4Client, p4charset,
				null, password, changeContentTrigger, specifyCommandCharset, options.getP4IgnoreIntegrationHistory());

		PerforceCommandInfo infoCmd = new PerforceCommandInfo(tempClientConfig);
		CommandLine.executeCommandLine(infoCmd, new SubProgressMonitor(monitor, 90));

		// Example: no client in the options or `p4 set`, and info reports "client name" as ws1, so
		// p4client becomes ws1.
		p4client = StringUtils.defaultIfEmpty(tempP4Client, infoCmd.getData().getProperty("client name"));
		p4user = StringUtils.defaultIfEmpty(tempP4User, infoCmd.getData().getProperty("user name"));

		// Grab the server version from the info output
		String rawServerVersion = infoCmd.getData().getProperty("server version");
		// Parsed only when the key is present. Otherwise the field stays null.
		p4serverVersion = rawServerVersion == null ? null : PerforceServerVersion.parse(rawServerVersion);
		serverAddress = infoCmd.getData().getProperty("server address");

		// Fails only when both commands returned nothing. If either returned data, construction
		// goes on even with values still missing.
		if (perforceEnvironment.size() == 0 && infoCmd.getData().size() == 0)
			throw new ScmConfigurationException(MessageFormat.format("No results from `{0} set` or `{0} info`.  "
					+ "Cannot read any configuration.  Please configure Perforce or send an error log to support.", p4command));

		// The local variable of the same name was already passed to the temporary configuration.
		// This line assigns the final field.
		this.specifyCommandCharset = specifyCommandCharset;

		monitor.done();
	}

	CommandLineClientOptions(String p4command, String p4port, String p4user, String p4client, String p4charset,
			String serverAddress, String password, boolean changeContentTrigger, boolean specifyCommandCharset,
			boolean ignoreIntegrationHistory) {
		this.p4command = p4command;
		this.p4port = p4port;
		this.p4user = p4user;
		this.p4client = p4client;
		this.p4charset = p4charset;
		this.serverAddress = serverAddress;
		this.password = password;
		this.p4serverVersion = null;
		this.p4clientVersion = null;
		this.specifyCommandCharset = specifyCommandCharset;
		this.changeContentTrigger = changeContentTrigger;
		this.ignoreIntegrationHistory = ignoreIntegrationHistory;
	}

	public String getUserName() {
		return p4user;
	}

	public PerforceServerVersion getServerVersion() {
		return p4serverVersion;
	}

	public PerforceServerVersion getClientVersion() {
		return p4clientVersion;
	}

	public boolean shouldSpecifyCommandCharset() {
		return specifyCommandCharset;
	}

	public boolean isServerVersionAtLeast(PerforceServerVersion minimum) {
		// A null version always answers false, and an equal version counts as meeting the minimum.
		return p4serverVersion != null && (p4serverVersion.compareTo(minimum) >= 0);
	}

	public boolean isClientVersionAtLeast(PerforceServerVersion minimum) {
		return p4clientVersion != null && (p4clientVersion.compareTo(minimum) >= 0);
	}

	static enum AuthMode {
		AUTO, SPECIFY
	};

	/**
	 * Starts as AUTO and is not final, though this class never changes it.
	 */
	AuthMode authMode = AuthMode.AUTO;

	public void setPassword(String password) {
		this.password = password;
	}

}

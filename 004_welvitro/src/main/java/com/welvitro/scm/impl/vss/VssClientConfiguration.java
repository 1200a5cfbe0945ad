/*
 * Holds the path of the ss executable and an optional login for Visual SourceSafe, names VssSystem
 * as its system, and builds the diff command line. VssCommandDiff reads the executable and the
 * login back from this object each time it assembles its arguments.
 */
package com.welvitro.scm.impl.vss;

import com.welvitro.cmdline.ICommandLine;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.diffsonly.DiffsOnlyConfiguration;

import java.io.File;
import java.util.List;

/**
 * The ss executable and the login that every ss command is run with.
 */
public class VssClientConfiguration extends DiffsOnlyConfiguration {
	private final File ssExe;
	/**
	 * User and password may each be null; VssSystem passes null for both when it has no options.
	 */
	private final String user;
	private final String password;

	public VssClientConfiguration(File ssExe, String user, String password) {
		this.ssExe = ssExe;
		this.user = user;
		this.password = password;
	}

	public File getSsExe() {
		return ssExe;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public IScmSystem getScmSystem() {
		return VssSystem.INSTANCE;
	}

	/**
	 * The user arguments are added to the command's own list, so a later change to userArgs does
	 * not reach the command.
	 */
	public ICommandLine getDiffsCommandLine(List<String> userArgs) {
		VssCommandDiff cmd = new VssCommandDiff(this);
		cmd.addUserArgs(userArgs);
		return cmd;
	}
}

/*
 * Holds the sscm executable, server, login and directory used by every SurroundCommand built from
 * it. The commands read the server and login through the package-private getters.
 * Working-directory info is fetched once per instance under its lock and then cached. Pending
 * changelists come from "sscm lschangelist". getModifiedFiles lists those changelists, fetches
 * each again by id with "-v" to get its files, and keeps the checkouts that lie below the
 * directory.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The sscm client, server and login, and the working directory they are used from. Changelists
 * come from "sscm lschangelist": all pending ones, or one with its files when given its id.
 */
public class SurroundClientConfiguration implements IScmClientConfiguration {
	private final File sscmExe;
	private final String server;
	private final String user;
	/**
	 * Transient fields are skipped by Java serialization, so a deserialized copy has neither of
	 * them. workDirInfo is then fetched again on the next call.
	 */
	private final transient String password;
	private final boolean singleSignOn;
	private final File directory;
	/**
	 * Null until the first successful getWorkingDir call.
	 */
	private transient SurroundWorkDirInfo workDirInfo;

	public SurroundClientConfiguration(File sscmExe, String server, String user, String password, boolean singleSignOn, File directory) {
		this.sscmExe = sscmExe;
		this.server = server;
		this.user = user;
		this.password = password;
		this.singleSignOn = singleSignOn;
		this.directory = directory;
	}

	File getSscmExe() {
		return sscmExe;
	}

	String getServer() {
		return server;
	}

	String getUser() {
		return user;
	}

	String getPassword() {
		return password;
	}

	boolean isSingleSignOn() {
		return singleSignOn;
	}

	/**
	 * Read once with "sscm workdirinfo"; fails when the directory is not a Surround working
	 * directory.
	 */
	public synchronized SurroundWorkDirInfo getWorkingDir(IProgressMonitor monitor) throws ScmCommunicationException {
		if (workDirInfo == null) {
			// The configured path may be a file. In that case its parent directory serves both as
			// the command's working directory and as its argument.
			File dir = directory.isDirectory() ? directory : directory.getAbsoluteFile().getParentFile();
			SurroundCommand cmd = new SurroundCommand(this, dir, "workdirinfo", dir.getPath());
			CommandLine.executeCommandLine(cmd, monitor);
			// A null parse result throws and leaves the cache empty, so a later call runs "sscm
			// workdirinfo" again.
			workDirInfo = SurroundWorkDirInfo.parse(dir, cmd.getOutput());
			if (workDirInfo == null) {
				throw new ScmCommunicationException(dir + " is not a Surround working directory");
			}
		}
		return workDirInfo;
	}

	private List<SurroundChangelist> listChangelists(IProgressMonitor monitor, String... args) throws ScmCommunicationException {
		// Puts the subcommand first, so the arguments (id, "-v") become "lschangelist id -v". No
		// arguments list every pending changelist.
		String[] cmdArgs = new String[args.length + 1];
		cmdArgs[0] = "lschangelist";
		System.arraycopy(args, 0, cmdArgs, 1, args.length);
		SurroundCommand cmd = new SurroundCommand(this, directory, cmdArgs);
		CommandLine.executeCommandLine(cmd, monitor);
		try {
			List<SurroundChangelist> changelists = new SurroundChangelistParser(this, cmd.getOutput()).parseChangelists();
			for (SurroundChangelist changelist : changelists) {
				// Each changelist from lschangelist is marked pending, including one fetched by
				// id.
				changelist.setPending(true);
			}
			return changelists;
		} catch (IllegalArgumentException e) {
			throw new ScmCommunicationException(e.getMessage(), e);
		}
	}

	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
		List<SurroundChangelist> changelists = listChangelists(monitor);
		return changelists.toArray(new IScmChangelist[changelists.size()]);
	}

	public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
		// Takes the first parsed changelist. If the output yields none, get(0) throws
		// IndexOutOfBoundsException rather than returning null.
		return listChangelists(monitor, id, "-v").get(0);
	}

	public String getDisplayableConfiguration() {
		return SurroundSystem.INSTANCE.formatClientConfiguration(new ScmConnectionParameters(server));
	}

	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout localCheckout, IScmVersion version, IScmChangelist changelist) {
		return new ScmConnectionParameters(server);
	}

	public void logStatus(IProgressMonitor monitor) {
		ScmUtils.getLog().debug("Surround SCM: server " + server + ", user " + getUserName() + ", directory " + directory);
	}

	public String getUserName() {
		return StringUtils.isNotBlank(user) ? user : SystemUtils.USER_NAME;
	}

	/**
	 * The file as a checkout; its properties are read when first asked for.
	 */
	public IScmLocalCheckout getLocalCheckout(File file, IProgressMonitor monitor) {
		// Runs no sscm command here and always reports CONTROLLED.
		return new SurroundCheckout(this, file, IScmCommitInfo.State.CONTROLLED);
	}

	/**
	 * The spec is (repository path, version).
	 */
	public IScmVersion getVersion(Tuple<String> spec, IProgressMonitor monitor) throws ScmCommunicationException {
		// Strips every leading and trailing slash and then adds one leading slash, so "Main/src/"
		// and "//Main/src" both become "/Main/src".
		String serverPath = "/" + StringUtils.strip(spec.get(0), "/");
		// May run "sscm workdirinfo" on the first call; the local path is resolved through the
		// cached info.
		return new SurroundVersion(this, serverPath, getWorkingDir(monitor).getLocalPath(serverPath), spec.get(1));
	}

	/**
	 * The local checkouts of the pending changelists that lie in the directory.
	 */
	public List<IScmLocalCheckout> getModifiedFiles(File dir, IProgressMonitor monitor) throws ScmCommunicationException {
		List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>();
		for (IScmChangelist pending : getLocalChangelists(monitor)) {
			// One lschangelist run finds the pending ids, then one more run per changelist fetches
			// its files.
			for (IScmLocalCheckout checkout : getChangelist(pending.getId(), monitor).getLocalCheckouts(monitor)) {
				// Keeps only checkouts below the directory, ignoring drive-letter case, so
				// "C:\work" and "c:\work\a.c" match.
				if (PathUtils.isParentPathIgnoreDriveCase(dir.getAbsolutePath(), checkout.getLocalPath().getAbsolutePath())) {
					result.add(checkout);
				}
			}
		}
		return result;
	}

	public IScmSystem getScmSystem() {
		return SurroundSystem.INSTANCE;
	}
}

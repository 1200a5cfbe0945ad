package com.welvitro.scm.impl.concurrentvs;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfigurationWithCommitSupport;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmLocalCheckoutFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A CVS working copy: the files' revisions come from the CVS/Entries files, the changes from
 * "cvs -n update", and old revisions from the repository named by CVSROOT.
 */
public class CvsClientConfiguration implements IScmClientConfigurationWithCommitSupport {
	private final File cvsExe;
	private final File workingDirectory;
	private final String cvsRoot;

	public CvsClientConfiguration(File cvsExe, File workingDirectory, String cvsRoot) {
		this.cvsExe = cvsExe;
		this.workingDirectory = workingDirectory;
		this.cvsRoot = cvsRoot;
	}

	public String getCvsExe() {
		return cvsExe == null ? "cvs" : cvsExe.getAbsolutePath();
	}

	public String getCvsRoot() {
		return cvsRoot;
	}

	public File getWorkingDirectory() {
		return workingDirectory;
	}

	public String getDisplayableConfiguration() {
		return "CVSROOT=" + cvsRoot;
	}

	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout localCheckout, IScmVersion version, IScmChangelist changelist)
			throws ScmConfigurationException, ScmCommunicationException {
		return new ScmConnectionParameters(cvsRoot);
	}

	public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
	}

	/**
	 * The user of a ":method:user@host:/path" root, else the operating system user.
	 */
	public String getUserName() {
		if (cvsRoot != null && cvsRoot.startsWith(":") && cvsRoot.contains("@")) {
			String userPart = StringUtils.substringBefore(cvsRoot.substring(cvsRoot.indexOf(':', 1) + 1), "@");
			return StringUtils.substringBefore(userPart, ":");
		}
		return SystemUtils.USER_NAME;
	}

	static String readAdminFile(File directory, String name) throws IOException {
		File file = new File(new File(directory, "CVS"), name);
		return file.isFile() ? FileUtils.readFileToString(file).trim() : null;
	}

	/**
	 * The module path of the directory ("mod/sub"), from CVS/Repository, which some clients write
	 * as an absolute path under the repository root.
	 */
	private String getModulePath(File directory) throws IOException {
		String repository = readAdminFile(directory, "Repository");
		if (repository == null) {
			return null;
		}
		String rootPath = cvsRoot == null ? "" : cvsRoot.substring(cvsRoot.lastIndexOf(':') + 1);
		if (rootPath.length() > 0 && repository.startsWith(rootPath + "/")) {
			repository = repository.substring(rootPath.length() + 1);
		}
		return repository;
	}

	/**
	 * The file as the working copy knows it, or null when CVS does not control it.
	 */
	public IScmLocalCheckout getLocalCheckout(File file, IProgressMonitor monitor) throws ScmCommunicationException {
		File directory = file.getAbsoluteFile().getParentFile();
		try {
			String entries = readAdminFile(directory, "Entries");
			String module = getModulePath(directory);
			if (entries == null || module == null) {
				return null;
			}
			for (String line : entries.split("\r?\n")) {
				// "/name/revision/timestamp/options/tag"
				String[] fields = line.split("/", -1);
				if (fields.length < 4 || !line.startsWith("/") || !fields[1].equals(file.getName())) {
					continue;
				}
				String revision = fields[2];
				String depotPath = module + "/" + file.getName();
				IScmCommitInfo.State state;
				CvsVersion base;
				boolean modified;
				if (revision.equals("0")) {
					state = IScmCommitInfo.State.ADDING;
					base = null;
					modified = true;
				} else if (revision.startsWith("-")) {
					state = IScmCommitInfo.State.DELETING;
					base = new CvsVersion(this, depotPath, revision.substring(1));
					modified = true;
				} else {
					state = IScmCommitInfo.State.CONTROLLED;
					base = new CvsVersion(this, depotPath, revision);
					modified = !file.exists() || !fields[3].equals(formatTimestamp(file.lastModified()));
				}
				return new ScmLocalCheckoutFile(this, file, '/' + depotPath, revision, state, modified, base);
			}
			return null;
		} catch (IOException e) {
			throw new ScmCommunicationException("Error reading CVS entries of " + directory + ": " + e.getMessage(), e);
		}
	}

	/** The timestamp form of CVS/Entries, e.g. "Sun Apr  7 01:29:26 1996" (UTC). */
	private static String formatTimestamp(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String text = format.format(new Date(millis));
		// The day of the month is padded to two characters with a space.
		String[] parts = text.split(" ");
		if (parts[2].length() == 1) {
			parts[2] = " " + parts[2];
		}
		return StringUtils.join(parts, " ");
	}

	/**
	 * The revision named by the spec (path, revision).
	 */
	public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
		if (versionSpec == null || versionSpec.size() < 2) {
			return null;
		}
		return new CvsVersion(this, StringUtils.removeStart(versionSpec.get(0), "/"), versionSpec.get(1));
	}

	/**
	 * The files "cvs -n -q update" reports as modified, added, removed or in conflict.
	 */
	public List<IScmLocalCheckout> getModifiedFiles(final File directory, IProgressMonitor monitor) throws ScmCommunicationException {
		final List<String> paths = new ArrayList<String>();
		CommandLine.executeCommandLine(new CvsCommandLine(directory, "-n", "-q", "update") {
			public void processStdout(String[] stdout, IProgressMonitor monitor) {
				for (String line : stdout) {
					if (line.length() > 2 && "MARC".indexOf(line.charAt(0)) >= 0 && line.charAt(1) == ' ') {
						paths.add(line.substring(2));
					}
				}
			}
		}, monitor);
		List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>();
		for (String path : paths) {
			IScmLocalCheckout checkout = getLocalCheckout(new File(directory, path), monitor);
			if (checkout != null) {
				result.add(checkout);
			}
		}
		return result;
	}

	/** CVS has no changelists. */
	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	/** CVS has no changelists. */
	public IScmChangelist getChangelist(String changelistId, IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	public IScmSystem getScmSystem() {
		return CvsSystem.INSTANCE;
	}

	/**
	 * Commits the files with the message, "cvs commit" run in the working directory.
	 */
	public void commit(List<File> files, String message, IProgressMonitor progress) throws ScmCommunicationException {
		List<String> args = new ArrayList<String>(Arrays.asList("-q", "commit", "-m", StringUtils.defaultString(message)));
		for (File file : files) {
			args.add(workingDirectory.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString());
		}
		CommandLine.executeCommandLine(new CvsCommandLine(workingDirectory, args.toArray(new String[args.size()])) {
			public void processStdout(String[] stdout, IProgressMonitor monitor) {
			}
		}, progress);
	}

	/** Configurations of one repository and cvs are equal, so their files commit together. */
	@Override
	public boolean equals(Object o) {
		return o instanceof CvsClientConfiguration && Objects.equals(cvsExe, ((CvsClientConfiguration) o).cvsExe)
				&& Objects.equals(cvsRoot, ((CvsClientConfiguration) o).cvsRoot);
	}

	@Override
	public int hashCode() {
		return Objects.hash(cvsExe, cvsRoot);
	}

	/**
	 * A cvs command run in the directory. Lines on stderr other than warnings and the notes of cvs
	 * ("cvs update: ...", "cvs server: ...") are an error.
	 */
	private abstract class CvsCommandLine implements ICommandLineText {
		private final File directory;
		private final List<String> args;

		CvsCommandLine(File directory, String... args) {
			this.directory = directory;
			this.args = Arrays.asList(args);
		}

		public String getExe() {
			return getCvsExe();
		}

		public List<String> getArgs() {
			return args;
		}

		public String getStdin() {
			return null;
		}

		public Charset getIOCharset() {
			return null;
		}

		public Map<String, String> getAdditionalEnvironmentVariables() {
			return null;
		}

		public File getWorkingDirectory() {
			return directory;
		}

		public void processStderr(String[] stderr) throws ScmCommunicationException {
			String subcommand = null;
			for (String arg : args) {
				if (!arg.startsWith("-")) {
					subcommand = arg;
					break;
				}
			}
			for (String line : stderr) {
				if (!line.contains("warning:") && !line.startsWith("cvs " + subcommand + ": ") && !line.startsWith("cvs server: ")) {
					throw new ScmCommunicationException(StringUtils.join(stderr, "\n"));
				}
			}
		}
	}
}

/*
 * Represents one version of a repository file and reads it through sscm. Content is fetched with
 * "sscm get" into a fresh temporary directory, read back, and the directory is deleted afterwards.
 * History runs "sscm history" for the file and turns each qualifying line into a sibling
 * SurroundVersion that carries its own commit info. getCommitInfo and getHistory both rerun that
 * command on each call. Only the commit info is cached. It can also be preset through
 * setCommitInfo, and when it is, getContent uses it to skip deleted files.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A version of a repository file ("/Repository/path/file"). Content comes from "sscm get" into a
 * temporary folder; history and commit info from the lines of "sscm history" that hold a date,
 * read as user, action, version and date.
 */
public class SurroundVersion implements IScmVersion {
	private final SurroundClientConfiguration clientConfig;
	private final String serverPath;
	private final File localPath;
	private final String version;
	/**
	 * Null until setCommitInfo or getCommitInfo fills it. Once filled it is never reset.
	 */
	private ScmCommitInfoSimple commitInfo;

	public SurroundVersion(SurroundClientConfiguration clientConfig, String serverPath, File localPath, String version) {
		this.clientConfig = clientConfig;
		this.serverPath = serverPath;
		this.localPath = localPath;
		this.version = version;
	}

	public void setCommitInfo(ScmCommitInfoSimple commitInfo) {
		this.commitInfo = commitInfo;
	}

	public SurroundClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	private String getRepository() {
		// The repository is the parent part of the path, with slashes at both ends stripped. It is
		// passed to sscm as the -p option; getFileName supplies the name on its own.
		return StringUtils.strip(PathUtils.getParentPath(StringUtils.strip(serverPath, "/")), "/");
	}

	private String getFileName() {
		return PathUtils.stripParent(serverPath);
	}

	/**
	 * Read from the history when not set.
	 */
	public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
		if (commitInfo == null) {
			// Scans the whole history and copies the commit info of the first entry whose version
			// equals this one.
			for (IScmVersion item : readHistory(Integer.MAX_VALUE, monitor)) {
				if (StringUtils.equals(item.getVersion(), version)) {
					commitInfo = ((SurroundVersion) item).commitInfo;
					break;
				}
			}
			// When no history line names this version, a bare CONTROLLED info is stored, so later
			// calls do not rerun sscm.
			if (commitInfo == null) {
				commitInfo = new ScmCommitInfoSimple();
				commitInfo.setState(IScmCommitInfo.State.CONTROLLED);
			}
		}
		return commitInfo;
	}

	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		// Returns empty content without running sscm when the file is known to be deleted.
		// getContent does not load the commit info itself, so this applies only when it was
		// already set.
		if (commitInfo != null && commitInfo.getState() == IScmCommitInfo.State.DELETING) {
			return new byte[0];
		}
		File directory = null;
		try {
			// Each call gets its own directory. The finally block removes it together with the
			// fetched file, also when sscm or the read fails.
			directory = Files.createTempDirectory("ccollab-sscm").toFile();
			List<String> args = new ArrayList<String>();
			args.add("get");
			args.add(getFileName());
			args.add("-p" + getRepository());
			// The branch comes from the client configuration's working directory. When it is
			// blank, no -b option is passed.
			String branch = clientConfig.getWorkingDir(monitor).getBranch();
			if (StringUtils.isNotBlank(branch)) {
				args.add("-b" + branch);
			}
			args.add("-d" + directory.getPath());
			if (StringUtils.isNotBlank(version)) {
				// When the version is blank, no -v option is passed.
				args.add("-v" + version);
			}
			args.add("-q");
			CommandLine.executeCommandLine(new SurroundCommand(clientConfig, null, args.toArray(new String[args.size()])), monitor);
			// sscm writes the file under its bare name into the target directory. The bytes are
			// then capped to maxContentSize by truncateIfNeeded.
			return ScmUtils.truncateIfNeeded(maxContentSize, FileUtils.readFileToByteArray(new File(directory, getFileName())));
		} catch (IOException e) {
			// Failure to create the directory or read the file is reported with the version and
			// path.
			throw new ScmCommunicationException("Cannot read version " + version + " of " + serverPath, e);
		} finally {
			FileUtils.deleteQuietly(directory);
		}
	}

	public String getDepotPath() {
		return serverPath;
	}

	public String getFullyQualifiedVersion() {
		return version;
	}

	/**
	 * This version and the ones before it, newest first, at most limit.
	 */
	public List<IScmVersion> getHistory(int limit, IProgressMonitor monitor) throws ScmCommunicationException {
		List<IScmVersion> history = new ArrayList<IScmVersion>();
		// A blank version counts as found from the first entry on. Example: history 5, 4, 3, 2, 1
		// with version "3" and limit 2 skips 5 and 4, adds this object for 3, adds 2, and then
		// stops adding because the limit is reached.
		boolean found = StringUtils.isBlank(version);
		for (IScmVersion item : readHistory(Integer.MAX_VALUE, monitor)) {
			found = found || StringUtils.equals(item.getVersion(), version);
			if (found && history.size() < limit) {
				// The matching entry is replaced by this object, so the caller gets back the same
				// instance with its own commit info.
				history.add(StringUtils.equals(item.getVersion(), version) ? this : item);
			}
		}
		return history;
	}

	private List<IScmVersion> readHistory(int limit, IProgressMonitor monitor) throws ScmCommunicationException {
		SurroundCommand cmd = new SurroundCommand(clientConfig, null, "history", getFileName(), "-p" + getRepository());
		CommandLine.executeCommandLine(cmd, monitor);
		List<IScmVersion> history = new ArrayList<IScmVersion>();
		for (String line : cmd.getOutput()) {
			SurroundLineParser parser = new SurroundLineParser(line);
			Date date = parser.parseDate();
			String[] words = StringUtils.split(parser.getPrefix());
			// A line is kept only if a date is parsed and the text before it has at least three
			// words, the last one numeric. Example: the prefix "user Check in 7" gives author
			// "user", action "Check in" and version "7".
			if (date == null || words == null || words.length < 3 || !StringUtils.isNumeric(words[words.length - 1])) {
				continue;
			}
			String action = StringUtils.join(words, ' ', 1, words.length - 1);
			ScmCommitInfoSimple info = new ScmCommitInfoSimple();
			info.setAuthor(words[0]);
			info.setDate(date);
			// SurroundChangelistPath turns the action text into a commit state.
			info.setState(new SurroundChangelistPath(serverPath, action, null).getState());
			// Each history entry shares this object's client configuration, server path and local
			// path.
			SurroundVersion item = new SurroundVersion(clientConfig, serverPath, localPath, words[words.length - 1]);
			item.setCommitInfo(info);
			history.add(item);
		}
		return history;
	}

	public File getLocalPath() {
		return localPath;
	}

	public String getVersion() {
		return version;
	}

	public boolean isLocalVersion() {
		// Always a repository version, never the local file.
		return false;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}

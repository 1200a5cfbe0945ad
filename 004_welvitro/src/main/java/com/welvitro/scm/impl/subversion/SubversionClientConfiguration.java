package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfigurationWithCommitSupport;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * A Subversion working copy, or a repository named by URL. Paths of the repository are named by
 * their URL relative to the repository root, such as "/trunk/a.txt".
 */
public class SubversionClientConfiguration implements IScmClientConfigurationWithCommitSupport {
	private static final Log LOG = LogFactory.getLog(SubversionClientConfiguration.class);

	private final ISubversionClient svnClient;
	/** The working copy, or null for a configuration made from a URL. */
	private final File workingCopy;
	private final String url;
	private final String repoRootUrl;
	private final String repoUUID;
	/** The root of the working copy as svn reports it, or null when not known. */
	private final String workingCopyRoot;
	private final String user;
	private final boolean autoAdd;
	private final boolean recurseExternals;

	private SubversionClientConfiguration(ISubversionClient svnClient, File workingCopy, Info info, String user,
			Boolean autoAdd, Boolean recurseExternals) {
		this.svnClient = svnClient;
		this.workingCopy = workingCopy;
		this.url = info.url;
		this.repoRootUrl = StringUtils.removeEnd(info.reposRootUrl, "/");
		this.repoUUID = info.reposUUID;
		this.workingCopyRoot = info.workingCopyRootPath;
		this.user = user;
		this.autoAdd = Boolean.TRUE.equals(autoAdd);
		this.recurseExternals = Boolean.TRUE.equals(recurseExternals);
	}

	/**
	 * The configuration of the working copy that holds the file or directory.
	 *
	 * @throws SubversionNotWorkingCopyException if it is not in a working copy
	 */
	public static SubversionClientConfiguration create(File checkout, ISubversionClient svnClient, String user, String password,
			Boolean autoAdd, Boolean recurseExternals, IProgressMonitor monitor) throws ScmCommunicationException {
		Info info = svnClient.info(checkout.getAbsoluteFile(), monitor);
		File workingCopy = checkout.isFile() ? checkout.getAbsoluteFile().getParentFile() : checkout.getAbsoluteFile();
		if (checkout.isFile()) {
			info = svnClient.info(workingCopy, new NullProgressMonitor());
		}
		return new SubversionClientConfiguration(svnClient, workingCopy, info, user, autoAdd, recurseExternals);
	}

	/**
	 * The configuration of the repository at the URL.
	 */
	public static SubversionClientConfiguration create(String url, ISubversionClient svnClient, String user, String password,
			Boolean autoAdd, Boolean recurseExternals, IProgressMonitor monitor) throws ScmCommunicationException {
		Info info = svnClient.info(url, "HEAD", "HEAD", monitor);
		return new SubversionClientConfiguration(svnClient, null, info, user, autoAdd, recurseExternals);
	}

	public ISubversionClient getSvnClient() {
		return svnClient;
	}

	/** "https://host/repo/trunk/a.txt" gives "/trunk/a.txt"; a URL outside the repository is kept. */
	public String getRelativeUrl(String absoluteUrl) {
		if (absoluteUrl != null && absoluteUrl.startsWith(repoRootUrl)) {
			String relative = absoluteUrl.substring(repoRootUrl.length());
			return relative.length() == 0 ? "/" : relative;
		}
		return absoluteUrl;
	}

	public String getAbsoluteUrl(String relativeUrl) {
		return repoRootUrl + (relativeUrl.startsWith("/") ? relativeUrl : "/" + relativeUrl);
	}

	/** The infos of the status entries' files, in their order. */
	public List<Info> getInfos(List<StatusEntry> entries, IProgressMonitor monitor) throws ScmCommunicationException {
		List<File> files = new ArrayList<File>(entries.size());
		for (StatusEntry entry : entries) {
			files.add(entry.file);
		}
		return svnClient.info(files, monitor);
	}

	public String getDisplayableConfiguration() {
		return "Subversion repository " + repoRootUrl + (workingCopy == null ? "" : ", working copy " + workingCopy);
	}

	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout localCheckout, IScmVersion version,
			IScmChangelist changelist) throws ScmConfigurationException, ScmCommunicationException {
		return new ScmConnectionParameters(repoRootUrl, repoUUID);
	}

	public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
		LOG.debug(svnClient.getVersionInfo(monitor));
		LOG.debug(getDisplayableConfiguration());
	}

	public String getUserName() {
		return StringUtils.isNotBlank(user) ? user : SystemUtils.USER_NAME;
	}

	private File requireWorkingCopy() throws ScmCommunicationException {
		if (workingCopy == null) {
			throw new ScmCommunicationException("No Subversion working copy is configured (only the repository " + repoRootUrl + ")");
		}
		return workingCopy;
	}

	/**
	 * The checkouts of the entries, with all the status entries as their context. Unversioned
	 * files are added first when automatic adding is on.
	 */
	private List<IScmLocalCheckout> toCheckouts(List<StatusEntry> statusEntries, IProgressMonitor monitor) throws ScmCommunicationException {
		File root = requireWorkingCopy();
		List<StatusEntry> changed = new ArrayList<StatusEntry>();
		List<File> toAdd = new ArrayList<File>();
		for (StatusEntry entry : statusEntries) {
			if (entry.isDotSvnDirectory() || !entry.statusCode.isModified(autoAdd)) {
				continue;
			}
			changed.add(entry);
			if (entry.statusCode == StatusEntry.StatusCode.UNVERSIONED) {
				toAdd.add(entry.file);
			}
		}
		monitor.beginTask("Reading Subversion changes", 3);
		if (!toAdd.isEmpty()) {
			svnClient.add(toAdd, false, new SubProgressMonitor(monitor, 1));
		} else {
			monitor.worked(1);
		}
		Iterable<IPathState> contextPaths = StatusEntry.getPathStates(root, getRelativeUrl(url), autoAdd,
				changed.toArray(StatusEntry.EMPTY_ARRAY));
		List<StatusEntry> files = new ArrayList<StatusEntry>();
		for (StatusEntry entry : changed) {
			if (!entry.isDirectory()) {
				files.add(entry);
			}
		}
		List<Info> infos = files.isEmpty() ? new ArrayList<Info>() : getInfos(files, new SubProgressMonitor(monitor, 1));
		List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>(infos.size());
		for (Info info : infos) {
			result.add(new SubversionLocalCheckout(this, info, contextPaths));
		}
		monitor.done();
		return result;
	}

	public IScmLocalCheckout getLocalCheckout(File file, IProgressMonitor monitor) throws ScmCommunicationException {
		List<StatusEntry> entries = svnClient.status(file, false, true, !recurseExternals, new SubProgressMonitor(monitor, 1));
		for (StatusEntry entry : entries) {
			if (entry.file.getAbsoluteFile().equals(file.getAbsoluteFile())) {
				if (entry.statusCode == StatusEntry.StatusCode.UNVERSIONED && !autoAdd) {
					return null;
				}
				if (entry.statusCode.isModified(autoAdd)) {
					return SmartBearUtils.getFirstObject(toCheckouts(entries, monitor));
				}
			}
		}
		Info info = svnClient.info(file, monitor);
		return new SubversionLocalCheckout(this, info, new ArrayList<IPathState>());
	}

	/**
	 * The (path, revision) version; the path is a local file of the working copy or a path
	 * relative to the repository root.
	 */
	public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
		if (versionSpec == null || versionSpec.size() < 2) {
			return null;
		}
		String relativeUrl = versionSpec.get(0);
		File localFile = new File(relativeUrl);
		if (workingCopy != null && localFile.exists()) {
			relativeUrl = getRelativeUrl(svnClient.info(localFile.getAbsoluteFile(), new NullProgressMonitor()).url);
		}
		String revision = versionSpec.get(1);
		LogEntry[] entries = svnClient.log(getAbsoluteUrl(relativeUrl), revision, revision, revision, true, 1, monitor);
		return entries.length == 0 ? null : new SubversionRevision(this, relativeUrl, entries[0]);
	}

	public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
		List<StatusEntry> entries = svnClient.status(directory, true, false, !recurseExternals, new SubProgressMonitor(monitor, 1));
		return toCheckouts(entries, monitor);
	}

	/** Subversion has no pending changelists. */
	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	/** The revision with the number, or null when there is none. */
	public IScmChangelist getChangelist(String changelistId, IProgressMonitor monitor) throws ScmCommunicationException {
		String revision = StringUtils.removeStart(StringUtils.trim(changelistId), "r");
		LogEntry[] entries = svnClient.log(repoRootUrl, revision, revision, revision, true, 1, monitor);
		return entries.length == 0 ? null : new SubversionAtomicChange(this, entries[0]);
	}

	public IScmSystem getScmSystem() {
		return SubversionSystem.INSTANCE;
	}

	/**
	 * Commits the files (not what lies below them) with the message, together with the folders
	 * above them that are scheduled for addition, which svn needs among the targets.
	 */
	public void commit(List<File> files, String message, IProgressMonitor progress) throws ScmCommunicationException {
		Set<File> targets = new LinkedHashSet<File>();
		for (File file : files) {
			for (File dir = file.getAbsoluteFile().getParentFile(); !targets.contains(dir)
					&& "add".equals(svnClient.info(dir, new NullProgressMonitor()).schedule); dir = dir.getParentFile()) {
				targets.add(dir);
			}
		}
		targets.addAll(files);
		svnClient.commit(targets, false, message, progress);
	}

	/** Configurations of one working copy of one repository are equal, so their files commit together. */
	@Override
	public boolean equals(Object o) {
		return o instanceof SubversionClientConfiguration && repoRootUrl.equals(((SubversionClientConfiguration) o).repoRootUrl)
				&& Objects.equals(workingCopyRoot, ((SubversionClientConfiguration) o).workingCopyRoot);
	}

	@Override
	public int hashCode() {
		return Objects.hash(repoRootUrl, workingCopyRoot);
	}
}

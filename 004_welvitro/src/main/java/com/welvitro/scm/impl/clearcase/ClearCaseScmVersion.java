/*
 * Represents one version of a ClearCase-controlled file and walks back through the versions before
 * it. Static factories build a version from a local path (resolving a LATEST selector through a
 * describe call), from a possibly deleted file, or from lines of lshistory output. Versions of the
 * same file reached through getScmVersion share one map keyed by version string, so a repeated
 * lookup returns the same object with its cached commit info. Commit info is either supplied by a
 * factory or fetched lazily with ClearCaseCommandDescribe and then kept. getHistory follows each
 * commit info's predecessor version, and getContent reads either the working file or a temp file
 * written by a get command.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.Streams;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * @see ClearCaseLocalCheckout
 */
public class ClearCaseScmVersion implements IScmVersion
{
	private final ClearCaseClientConfiguration clientConfig;
	private final File localPath;
	private final String serverPath;
	/**
	 * Shared by every version of one file: the first constructor creates it and the second reuses
	 * it, so each version string maps to one instance.
	 */
	private final Map<String,ClearCaseScmVersion> versionMap;
	private final String version;
	/**
	 * Null until getCommitInfo runs a describe or a factory sets it; after that it is reused
	 * without further commands.
	 */
	private ClearCaseCommitInfo commitInfo;
	
	private ClearCaseScmVersion(ClearCaseClientConfiguration clientConfig, File localPath, String serverPath, String version) {
		this.clientConfig = clientConfig;
		this.localPath = localPath;
		this.serverPath = serverPath;
		this.version = version;
		
		versionMap = new HashMap<String,ClearCaseScmVersion>();
		// Registers this instance so that getScmVersion with the same version string returns it
		// instead of building a duplicate.
		versionMap.put(version, this);
	}
	
	/**
	 * Create another version of the same file, sharing the version map of the given version.
	 */
	private ClearCaseScmVersion(String version, ClearCaseScmVersion scmVersion) {
		clientConfig = scmVersion.clientConfig;
		localPath = scmVersion.localPath;
		serverPath = scmVersion.serverPath;
		this.version = version;
		this.versionMap = scmVersion.versionMap;
		
		// Throws IllegalArgumentException for a checked-out version string, so only committed
		// versions join a shared map through this constructor.
		Validate.isTrue(!ClearCaseUtils.isCheckedOut(version));
	}

	/**
	 * Get the client configuration in which the checkout tree resides.
	 */
	@Override
	public ClearCaseClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	/**
	 * Get a local path to the checkout.
	 */
	@Override
	public File getLocalPath() {
		return localPath;
	}

	/**
	 * Get the path to the file in the SCM server data store.
	 */
	@Override
	public String getDepotPath() {
		return serverPath;
	}
	
	/**
	 * Get the fully qualified file version.
	 */
	@Override
	public String getFullyQualifiedVersion() {
		return version;
	}

	/**
	 * Get the short version string.
	 */
	@Override
	public String getVersion() {
		return version;
	}
	
	/**
	 * Return true if the version refers to a local copy, or false if the version refers to the version of a submitted changeset in the 
	 * SCM server data store.
	 */
	@Override
	public boolean isLocalVersion() {
		return isCheckedOut();
	}
	
	public boolean isCheckedOut() {
		return ClearCaseUtils.isCheckedOut(version);
	}
	
	/**
	 * Get information about the changeset that created and last modified this version of the content.
	 */
	@Override
	public ClearCaseCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
		// The describe command runs at most once per instance; an empty or null version fails
		// validation before any command is issued.
		if (commitInfo==null) {
			Validate.notEmpty(version);
			commitInfo = ClearCaseCommandDescribe.getCommitInfo(getClientConfiguration(), localPath, version, monitor);
		}
		return commitInfo;
	}
	
	/**
	 * Lets the factories preload commit info, so no describe command is needed later.
	 */
	void setCommitInfo(ClearCaseCommitInfo commitInfo) {
		this.commitInfo = commitInfo;
	}
	
	/**
	 * Get the contents of this version of the file.
	 */
	@Override
	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		// A missing path or a directory yields an empty array without contacting the server.
		if (localPath.exists() && !localPath.isDirectory()) {
			// A checked-out version is the working copy, so its content is read straight from
			// disk.
			if (isLocalVersion())
				return ScmUtils.getFileContent(getLocalPath(), maxContentSize, monitor);
	
			monitor.beginTask("Getting content of ClearCase version", 2);
			byte[] content=null;
			try {
				// The temp file is deleted at once so that only its unique name is used and
				// nothing exists at that path when the get command writes to it; the finally block
				// removes it whether the command succeeds or fails.
				File tempFile=File.createTempFile("clearcasedata", null);
				try {
					FileUtils.deleteQuietly(tempFile);
					
					ClearCaseCommandGet get = new ClearCaseCommandGet(getClientConfiguration(),getLocalPath(),version,tempFile);
					
					CommandLine.executeCommandLine(get, new SubProgressMonitor(monitor,1));
					content=Streams.readFile(tempFile, maxContentSize, new SubProgressMonitor(monitor,1));
				} finally {
					FileUtils.deleteQuietly(tempFile);
				}
			} catch (IOException e) {
				throw new ScmCommunicationException(e);
			}
			monitor.done();
			return content;
		} else {
			return new byte[0];
		}
	}
	
	/**
	 * Returns the cached instance when present; otherwise it builds one through the sharing
	 * constructor and stores it. Asking for a checked-out version that is not already in the map
	 * therefore throws.
	 */
	public ClearCaseScmVersion getScmVersion(String version) {
		ClearCaseScmVersion scmVersion = versionMap.get(version);
		if (scmVersion==null) {
			scmVersion = new ClearCaseScmVersion(version, this);
			versionMap.put(version,scmVersion);
		}
		return scmVersion;
	}
	
	/**
	 * Returns null when the commit info names no predecessor, which ends getHistory. The check
	 * rejects a version naming itself as predecessor, which would otherwise make getHistory loop
	 * forever.
	 */
	private ClearCaseScmVersion getPredecessor(IProgressMonitor monitor) throws ScmCommunicationException {
		String predecessorVersion = getCommitInfo(monitor).getPredecessorVersion();
		if (StringUtils.isEmpty(predecessorVersion))
			return null;
		Validate.isTrue(!StringUtils.equals(getVersion(), predecessorVersion));
		return getScmVersion(predecessorVersion);
	}
	
	@Override
	public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
		// The total work is unknown (-1) because the chain length is unknown; each predecessor
		// lookup takes one unit of a sub-monitor.
		monitor.beginTask("Get ClearCase history for "+getLocalPath(), -1);
		List<IScmVersion> history = new ArrayList<IScmVersion>();
		ClearCaseScmVersion currentVersion = this;
		while (currentVersion!=null) {
			// Versions with ordinal 0 are left out but still walked past. For a chain 3, 2, 1, 0
			// and numVersions 5, history is 3, 2, 1, and the loop ends when version 0 has no
			// predecessor.
			int ordinal = new ClearCaseVersion(currentVersion.getVersion()).getOrdinal();
			if (ordinal!=0) {
				history.add(currentVersion);
			}
			
			// The check runs before the next predecessor lookup, so no extra describe runs.
			// Starting at version 5 with numVersions 2 gives 5, 4.
			if (history.size() >= numVersions)
				break;

			currentVersion = currentVersion.getPredecessor(new SubProgressMonitor(monitor,1));
		}
		monitor.done();
		
		if (ScmUtils.getLog().isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Content history for '").append(ClearCaseDecoratedName.joinParts(getLocalPath().getPath(), getVersion())).append("':").append(SystemUtils.LINE_SEPARATOR);
			for (int i=0;i<history.size();i++) {
				if (i>0)
					sb.append(", ");
				sb.append(history.get(i).getVersion());
			}
			ScmUtils.getLog().debug(sb.toString());
		}
		
		return history;
	}
	
	/**
	 * Create the version of the file at the given local path. A "LATEST" version is resolved to the actual version.
	 */
	public static ClearCaseScmVersion getScmVersionFromPath(ClearCaseClientConfiguration clientConfig, File localPath, String version, IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("Finding version of "+localPath, 2);
		// Canonicalized before the server path lookup so the stored localPath is canonical.
		File canonicalPath = ClearCaseUtils.canonicalize(localPath);
		String serverPath = clientConfig.getServerPath(canonicalPath.getPath(),new SubProgressMonitor(monitor,1));
		ClearCaseScmVersion scmVersion = new ClearCaseScmVersion(clientConfig, canonicalPath, serverPath, version);
		// The returned object carries the concrete version string from the commit info, but it
		// starts with no commit info of its own, so a later getCommitInfo runs describe again.
		if (ClearCaseUtils.isLatest(version)) {
			/*
			 * determine actual version represented by "\LATEST"
			 */
			version = scmVersion.getCommitInfo(new SubProgressMonitor(monitor,1)).getVersion();
			scmVersion = new ClearCaseScmVersion(version, scmVersion);
		} else {
			monitor.worked(1);
		}
		// A directory gets placeholder commit info in state ADDEDDIRECTORY, so no describe command
		// is run for it.
		if (localPath.isDirectory()) {
			// Any version that's a directory will be one that was introduced, since it wouldn't be currently checked out
			ClearCaseCommitInfo commitInfo = new ClearCaseCommitInfo(null,null,null,null,null);
			commitInfo.setState(IScmCommitInfo.State.ADDEDDIRECTORY);
			
			scmVersion.setCommitInfo(commitInfo);
		}
		monitor.done();
		return scmVersion;
	}
	
	/**
	 * When the path no longer exists, commit info is preset to state DELETING. An existing path
	 * keeps lazy loading.
	 */
	public static ClearCaseScmVersion getScmVersionFromDeletedFile(ClearCaseClientConfiguration clientConfig, File localPath, String version, IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("Finding version of "+localPath, 2);
		File canonicalPath = ClearCaseUtils.canonicalize(localPath);
		String serverPath = clientConfig.getServerPath(canonicalPath.getPath(),new SubProgressMonitor(monitor,1));
		ClearCaseScmVersion scmVersion = new ClearCaseScmVersion(clientConfig, canonicalPath, serverPath, version);
		if (!localPath.exists()) {
			ClearCaseCommitInfo commitInfo = new ClearCaseCommitInfo(null,null,null,null,null);
			commitInfo.setState(IScmCommitInfo.State.DELETING);
			scmVersion.setCommitInfo(commitInfo);
		}
		monitor.done();
		return scmVersion;
	}
	
	/**
	 * A describe with a null version reports the current local version. Its commit info is then
	 * set on the result, replacing any placeholder that getScmVersionFromPath added.
	 */
	public static ClearCaseLocalCheckout getLocalCheckoutFromPath(ClearCaseClientConfiguration clientConfig, File localPath, IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("Querying local version of ClearCase file "+localPath, 2);
		ClearCaseCommitInfo commitInfo = ClearCaseCommandDescribe.getCommitInfo(clientConfig, localPath, null, new SubProgressMonitor(monitor,1));
		ClearCaseScmVersion localVersion = getScmVersionFromPath(clientConfig, localPath, commitInfo.getVersion(), new SubProgressMonitor(monitor,1));
		localVersion.setCommitInfo(commitInfo);
		monitor.done();
		return new ClearCaseLocalCheckout(localVersion);
	}
	
	/**
	 * Builds a version chain without running commands. The first line gives the base version with
	 * a default configuration. Each later committed line is registered in the shared map with
	 * commit info whose predecessor is versions[1], so getHistory can walk it. Owner, date and
	 * comment are fixed placeholders, and an empty array fails the final check.
	 */
	static ClearCaseScmVersion getScmVersionFromHistory(String path, String serverPath, String[] lshistory) {
		ClearCaseScmVersion baseVersion = null;
		for (String line : lshistory) {
			String[] versions = ClearCaseCommandLshistory.getVersionsFromLine(line);
			ClearCaseCommitInfo commitInfo = new ClearCaseCommitInfo("owner", new Date() , versions[0], versions[1], "comment");
			if (baseVersion == null) {
				baseVersion = new ClearCaseScmVersion(new ClearCaseClientConfiguration(), new File(path), serverPath, versions[0]);
				baseVersion.setCommitInfo(commitInfo);
			} else if (!ClearCaseUtils.isCheckedOut(versions[0])) {
				ClearCaseScmVersion scmVersion = baseVersion.getScmVersion(versions[0]);
				scmVersion.setCommitInfo(commitInfo);
			}
		}
		Validate.notNull(baseVersion);
		return baseVersion;
	}

	/**
	 * Parsing starts at the first line whose version equals startingVersion, and earlier lines are
	 * ignored; if no line matches, the final check throws IllegalArgumentException.
	 */
	static ClearCaseScmVersion getScmVersionFromHistory(String path, String serverPath, String startingVersion, String[] lshistory) {
		ClearCaseScmVersion baseVersion = null;
		for (int i=0; i<lshistory.length; i++)
		{
			String[] versions = ClearCaseCommandLshistory.getVersionsFromLine(lshistory[i]);
			if (StringUtils.equals(startingVersion, versions[0])) {
				baseVersion = getScmVersionFromHistory(path, serverPath, ArrayUtils.subarray(lshistory, i, lshistory.length));
				break;
			}
		}
		Validate.notNull(baseVersion);
		return baseVersion;
	}

	static ClearCaseLocalCheckout getLocalCheckoutFromHistory(String path, String serverPath, String[] lshistory) {
		return new ClearCaseLocalCheckout(getScmVersionFromHistory(path, serverPath, lshistory));
	}

	static ClearCaseLocalCheckout getLocalCheckoutFromHistory(String path, String serverPath, String startingVersion, String[] lshistory) {
		return new ClearCaseLocalCheckout(getScmVersionFromHistory(path, serverPath, startingVersion, lshistory));
	}

	@Override public String toString() {
		return ReflectionToStringBuilder.toString(this,ToStringStyle.MULTI_LINE_STYLE);
	}
}

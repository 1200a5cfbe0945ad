/*
 * Represents one version of a Vault repository file, identified by the version number of its
 * history item. The static getHistory turns each history item listed by VaultCommands into a
 * VaultVersion sharing the same configuration, path and local file. The instance method lists from
 * this version's number back. Content is fetched by getting the version into a fresh temporary
 * directory, reading the file and deleting the directory again.
 */
package com.welvitro.scm.impl.vault;

import BrataZa.VaultHistoryItem;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * A version of a repository file, described by one history item.
 */
public class VaultVersion implements IScmVersion {
	private final VaultClientConfiguration clientConfig;
	private final String repositoryPath;
	private final File localPath;
	private final VaultSbHistoryItem historyItem;

	public VaultVersion(VaultClientConfiguration clientConfig, String repositoryPath, File localPath, VaultSbHistoryItem historyItem) {
		this.clientConfig = clientConfig;
		this.repositoryPath = repositoryPath;
		this.localPath = localPath;
		this.historyItem = historyItem;
	}

	/**
	 * The versions of the file from startVersion back, newest first, numVersions at most; only
	 * versions that changed the content.
	 */
	public static List<IScmVersion> getHistory(VaultClientConfiguration clientConfig, String repositoryPath, File localPath, long startVersion,
			int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
		VaultHistoryItem[] items = VaultCommands.listHistory(clientConfig.getConnection(), repositoryPath, startVersion, numVersions, true, monitor);
		// One version per listed item, kept in listing order.
		List<IScmVersion> history = new ArrayList<IScmVersion>(items.length);
		for (VaultHistoryItem item : items) {
			history.add(new VaultVersion(clientConfig, repositoryPath, localPath, new VaultSbHistoryItem(item)));
		}
		return history;
	}

	public VaultClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) {
		return historyItem;
	}

	/**
	 * Gets the version into a temporary folder and reads it from there.
	 */
	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		// A deleted file has nothing to fetch, so an empty array is returned without a server
		// call.
		if (historyItem.getState() == IScmCommitInfo.State.DELETING) {
			return new byte[0];
		}
		File directory = null;
		try {
			// Each call gets its own new directory, so concurrent reads do not collide.
			directory = Files.createTempDirectory("ccollab-vault").toFile();
			File file = VaultCommands.getVersion(clientConfig.getConnection(), repositoryPath, historyItem.getVersion(), directory.getPath(), true, monitor);
			return ScmUtils.truncateIfNeeded(maxContentSize, FileUtils.readFileToByteArray(file));
		} catch (IOException e) {
			// An IOException from creating the directory or reading the file is rethrown with the
			// version and path, for example "Cannot read version 7 of $/src/a.c".
			throw new ScmCommunicationException("Cannot read version " + getVersion() + " of " + repositoryPath, e);
		} finally {
			// Runs on success and on failure. deleteQuietly ignores a null directory, as when
			// creation failed, and removes the folder together with its contents.
			FileUtils.deleteQuietly(directory);
		}
	}

	public String getDepotPath() {
		return repositoryPath;
	}

	public String getFullyQualifiedVersion() {
		return getVersion();
	}

	public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
		// One unit of the caller's monitor is handed to the listing.
		return getHistory(clientConfig, repositoryPath, localPath, historyItem.getVersion(), numVersions, new SubProgressMonitor(monitor, 1));
	}

	public File getLocalPath() {
		return localPath;
	}

	public String getVersion() {
		return String.valueOf(historyItem.getVersion());
	}

	public boolean isLocalVersion() {
		return false;
	}
}

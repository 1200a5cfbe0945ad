// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.versioncontrol;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.PendingSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Shelveset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Workspace;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;

/**
 * This stub makes VersionControlClient an interface, while the TFS SDK makes it a class that talks
 * to the server; here TFSTeamProjectCollection.getVersionControlClient throws instead of returning
 * one.
 */
public interface VersionControlClient {
	Changeset getChangeset(int changesetID, boolean includeChanges, boolean includeDownloadInfo, String[] changesetPropertyFilters, String[] itemPropertyFilters);

	Shelveset[] queryShelvesets(String shelvesetName, String shelvesetOwner, String[] propertyFilters);

	PendingSet[] queryShelvedChanges(String shelvesetName, String shelvesetOwner, String[] itemSpecs, boolean includeDownloadInfo);

	Changeset[] queryHistory(String serverOrLocalPath, VersionSpec version, int deletionID, RecursionType recursion, String user, VersionSpec versionFrom,
			VersionSpec versionTo, int maxCount, boolean includeFileDetails, boolean slotMode, boolean includeDownloadInfo, boolean sortAscending);

	Workspace getWorkspace(String localPath);

	ItemSet getItems(String path, RecursionType recursion);

	TFSTeamProjectCollection getConnection();
}

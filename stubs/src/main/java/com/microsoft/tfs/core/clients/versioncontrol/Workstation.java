// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.versioncontrol.Workstation); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.versioncontrol;

import com.microsoft.tfs.core.config.persistence.PersistenceStoreProvider;

public final class Workstation {
	private Workstation() {
	}

	public static Workstation getCurrent(PersistenceStoreProvider persistenceStoreProvider) {
		return new Workstation();
	}

	/** There is no local cache of workspaces to update. */
	public void ensureUpdateWorkspaceInfoCache(VersionControlClient client, String ownerName) {
	}
}

// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.TFSTeamProjectCollection); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core;

import com.microsoft.tfs.core.clients.framework.configuration.entities.ProjectCollectionEntity;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.config.persistence.PersistenceStoreProvider;
import com.microsoft.tfs.core.httpclient.Credentials;
import java.net.URI;

public class TFSTeamProjectCollection {
	private final URI uri;
	private final Credentials credentials;

	public TFSTeamProjectCollection(URI uri, Credentials credentials) {
		this.uri = uri;
		this.credentials = credentials;
	}

	public String getName() {
		String name = uri.getHost();
		for (String part : String.valueOf(uri.getPath()).split("/")) {
			if (part.length() > 0) {
				name = part;
			}
		}
		return name;
	}

	public VersionControlClient getVersionControlClient() {
		throw unreachable();
	}

	public ProjectCollectionEntity getTeamProjectCollectionEntity(boolean refresh) {
		throw unreachable();
	}

	public PersistenceStoreProvider getPersistenceStoreProvider() {
		return new PersistenceStoreProvider() {
		};
	}

	/** Nothing is held open here, so closing has nothing to release. */
	public void close() {
	}

	/** Every request to the server ends here: this build has no TFS client to send it with. */
	public IllegalStateException unreachable() {
		return new IllegalStateException("Cannot reach the TFS collection " + uri + ": this build has no TFS client");
	}
}

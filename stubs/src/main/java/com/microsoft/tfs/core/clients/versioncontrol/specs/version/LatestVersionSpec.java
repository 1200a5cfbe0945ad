// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

public final class LatestVersionSpec extends VersionSpec {
	public static final LatestVersionSpec INSTANCE = new LatestVersionSpec();

	private LatestVersionSpec() {
		super("T");
	}
}

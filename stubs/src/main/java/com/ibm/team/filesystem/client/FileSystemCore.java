// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.filesystem.client.FileSystemCore); only the members the project calls.
package com.ibm.team.filesystem.client;

import com.ibm.team.repository.client.ITeamRepository;

public final class FileSystemCore {
	private FileSystemCore() {
	}

	/** The content manager is the file system client library of the repository. */
	public static IFileContentManager getContentManager(ITeamRepository repository) {
		return (IFileContentManager) repository.getClientLibrary(IFileContentManager.class);
	}
}

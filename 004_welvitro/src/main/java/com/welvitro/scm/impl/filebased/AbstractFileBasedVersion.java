/*
 * Common base for versions of a file in the plain-directory SCM. It holds the configuration, the
 * shared FileSpec and a fixed version label that both version getters return. The depot path
 * defaults to the file's absolute path, and the version always counts as local.
 */
package com.welvitro.scm.impl.filebased;

import com.welvitro.scm.IScmVersion;

import java.io.File;

public abstract class AbstractFileBasedVersion implements IScmVersion {
	private final FileBasedConfiguration clientConfig;
	protected final FileBasedConfiguration.FileSpec spec;
	private final String version;

	public AbstractFileBasedVersion(FileBasedConfiguration clientConfig, FileBasedConfiguration.FileSpec spec, String version) {
		this.clientConfig = clientConfig;
		this.spec = spec;
		this.version = version;
	}

	public FileBasedConfiguration getClientConfiguration() {
		return clientConfig;
	}

	public File getLocalPath() {
		return spec.file;
	}

	public String getDepotPath() {
		return spec.file.getAbsolutePath();
	}
	
	public String getFullyQualifiedVersion() {
		return version;
	}

	public String getVersion() {
		return version;
	}

	public boolean isLocalVersion() {
		return true;
	}
	
	public FileBasedConfiguration.FileSpec getFileSpec() {
		return this.spec;
	}
}

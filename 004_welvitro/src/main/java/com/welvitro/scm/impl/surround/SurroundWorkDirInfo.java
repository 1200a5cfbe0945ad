package com.welvitro.scm.impl.surround;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * A working directory and the repository and branch it is mapped to, as "sscm workdirinfo" prints
 * them in "Key: value" lines.
 */
public class SurroundWorkDirInfo {
	private final File localDirectory;
	private final String repository;
	private final String branch;

	public SurroundWorkDirInfo(File localDirectory, String repository, String branch) {
		this.localDirectory = localDirectory;
		this.repository = StringUtils.strip(repository, "/");
		this.branch = branch;
	}

	/**
	 * Null when the output names no repository.
	 */
	static SurroundWorkDirInfo parse(File directory, String[] output) {
		String repository = null;
		String branch = null;
		String local = null;
		for (String line : output) {
			String key = StringUtils.substringBefore(line, ":").trim().toLowerCase();
			String value = StringUtils.substringAfter(line, ":").trim();
			if (key.startsWith("repository")) {
				repository = value;
			} else if (key.startsWith("branch")) {
				branch = value;
			} else if (key.contains("directory") || key.contains("folder")) {
				local = value;
			}
		}
		if (StringUtils.isBlank(repository)) {
			return null;
		}
		return new SurroundWorkDirInfo(StringUtils.isBlank(local) ? directory : new File(local), repository, branch);
	}

	public File getLocalDirectory() {
		return localDirectory;
	}

	public String getRepository() {
		return repository;
	}

	public String getBranch() {
		return branch;
	}

	/**
	 * The local file of a repository path: "Proj/src/a.txt" in a directory mapped to "Proj" is
	 * src/a.txt there. A path outside the repository is taken as relative to the directory.
	 */
	public File getLocalPath(String serverPath) {
		String path = StringUtils.strip(serverPath, "/");
		if (path.equals(repository)) {
			return localDirectory;
		}
		if (path.startsWith(repository + "/")) {
			path = path.substring(repository.length() + 1);
		}
		return new File(localDirectory, path);
	}
}

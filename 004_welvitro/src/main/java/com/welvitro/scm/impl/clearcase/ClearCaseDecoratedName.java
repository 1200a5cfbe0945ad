package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;

/**
 * A ClearCase version-extended name, "file@@version" such as "src/A.java@@/main/br/3"; a name
 * without "@@" has no version.
 */
public class ClearCaseDecoratedName {
	static final String SEPARATOR = "@@";

	private final String filename;
	private final String version;

	public ClearCaseDecoratedName(String decoratedName) throws ScmCommunicationException {
		if (decoratedName == null || decoratedName.length() == 0) {
			throw new ScmCommunicationException("Empty ClearCase name");
		}
		int at = decoratedName.indexOf(SEPARATOR);
		if (at < 0) {
			filename = decoratedName;
			version = null;
		} else {
			filename = decoratedName.substring(0, at);
			String v = decoratedName.substring(at + SEPARATOR.length());
			version = v.length() == 0 ? null : v;
		}
	}

	public String getFilename() {
		return filename;
	}

	/** The version part, or null. */
	public String getVersion() {
		return version;
	}

	/** The parsed version, or null when there is none or it cannot be parsed. */
	public ClearCaseVersion getClearCaseVersion() {
		if (version == null) {
			return null;
		}
		try {
			return new ClearCaseVersion(version);
		} catch (ScmCommunicationException e) {
			return null;
		}
	}

	/**
	 * "path@@version", or the path alone when the version is empty.
	 */
	public static String joinParts(String path, String version) {
		if (version == null || version.length() == 0) {
			return path;
		}
		return path + SEPARATOR + version;
	}

	@Override
	public String toString() {
		return joinParts(filename, version);
	}
}

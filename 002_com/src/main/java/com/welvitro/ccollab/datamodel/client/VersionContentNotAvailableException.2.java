package com.welvitro.ccollab.datamodel.client;

/**
 * Should be thrown when a client attempts to fetch the contents of a version
 * but the contents have been archived by administrator action.
 * 
 * 
 */
public class VersionContentNotAvailableException extends Exception {
	private static final long serialVersionUID = -4188787533483081977L;

	/**
	 * No default constructor
	 */

	@SuppressWarnings("unused")
	private VersionContentNotAvailableException() {

	}

	/**
	 * Constructor
	 * 
	 * @param versionName
	 *            the name of the version
	 * @param md5
	 *            the MD5 of the unavailable content
	 */
	public VersionContentNotAvailableException(final String versionName, final String md5) {
		super("Content for version " + versionName + " is not available - it was probably archived by your administrator.\n"
				+ "(Content MD5: " + md5 + ")");
	}
}

package com.welvitro.ccollab.datamodel.client;

/**
 * Exception used to communicate that the contents for a particular version are unavailable.
 */
public class VersionContentNotAvailableException extends Exception
{
	private static final long serialVersionUID = -4188787533483081977L;

	public VersionContentNotAvailableException(String versionName, String md5)
	{
		// The MD5 goes on its own line after a line break. Null arguments appear as "null" through
		// string concatenation.
		super("Content for version " + versionName + " is not available - it was probably archived by your administrator.\n(Content MD5: " + md5 + ")");
	}
	
	/**
	 * Private and never called, so callers must always give a version name and MD5.
	 */
	@SuppressWarnings("unused")
	private VersionContentNotAvailableException()
	{
	}
}

package com.welvitro.util;

@SuppressWarnings("unused")
public final class UnicodeUtils
{
	private UnicodeUtils()
	{
	}

	/**
	 * the BOM is the combination of the UTF8 8-bit byte sequence 0xef 0xbb 0xbf
	 */
	private static final byte[] BOM_UTF8 = new byte[] { (byte)0xef, (byte)0xbb, (byte)0xbf };

	/**
	 *
	 * @return the UTF-8 Unicode Byte Order Mark
	 */
	@SuppressWarnings("UnusedDeclaration")
	public static byte[] getBomUtf8()
	{
		// Returns a copy each time, so callers cannot change the shared BOM array.
		return BOM_UTF8.clone();
	}
}

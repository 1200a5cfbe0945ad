/*
 * Shortens path strings for display and extracts file names, treating both backslash and forward
 * slash as separators. limitPathToLength keeps the first and last segments. It then moves whole
 * segments from the middle back onto the suffix and prefix in turn while they fit, and puts "..."
 * where the rest was removed. The private index helpers search a StringBuilder for either
 * separator.
 */
package com.welvitro.util;

public class GWTPathUtils {
	public static final char WINDOWS_PATH_SEPARATOR_CHAR = '\\';
	public static final char UNIX_PATH_SEPARATOR_CHAR = '/';
	private static final String WINDOWS_PATH_SEPARATOR_STRING =
		new String(new char[] {WINDOWS_PATH_SEPARATOR_CHAR});
	private static final String UNIX_PATH_SEPARATOR_STRING =
		new String(new char[] {UNIX_PATH_SEPARATOR_CHAR});
	private static final String[] PATH_SEPARATOR_STRINGS =
		new String[] {WINDOWS_PATH_SEPARATOR_STRING,UNIX_PATH_SEPARATOR_STRING};
	private static final int INCORRECT_INDEX = -1;

	private static boolean isPathSeparator(char ch) {
		return ch == UNIX_PATH_SEPARATOR_CHAR || ch == WINDOWS_PATH_SEPARATOR_CHAR;
	}

	/**
	 * Takes the larger of the two last-index results, which is the nearest separator at or before
	 * fromIndex, or -1 if there is none.
	 */
	private static int lastIndexOfAny(StringBuilder input, int fromIndex, String[] search) {
		int result = -1;
		for (int s = 0; s < search.length; s++) {
			result = Math.max(result, input.lastIndexOf(search[s], fromIndex));
		}
		return result;
	}

	/**
	 * Keeps the smallest non-negative index among the separators from fromIndex on, or -1 when
	 * neither occurs.
	 */
	private static int indexOfAny(StringBuilder input, int fromIndex, String[] search) {
		int result = -1;
		for (int s = 0; s < search.length; s++) {
			int index = input.indexOf(search[s], fromIndex);
			if (index > -1) {
				if( result == -1)
					result = index;
				else
					result = Math.min(result, index);
			}
		}
		return result;
	}

	public static String limitPathToLength( String path, int length )
	{
		if( path == null || path.length() <= length )
		{
			return path;
		}

		StringBuilder builder = new StringBuilder(path);
		int lastSep = -1;
		int firstSep = -1;

		// Leading and trailing separators are skipped, so /usr/lib/x takes /usr/ as its prefix,
		// and a trailing separator stays in the suffix.
		int firstNon = 0;
		while (firstNon < builder.length() && isPathSeparator(builder.charAt(firstNon))) {
			firstNon++;
		}

		int lastNon = builder.length()-1;
		while (lastNon > 0 && isPathSeparator(builder.charAt(lastNon))) {
			lastNon--;
		}

		lastSep = lastIndexOfAny(builder, lastNon, PATH_SEPARATOR_STRINGS);
		firstSep = indexOfAny(builder, firstNon, PATH_SEPARATOR_STRINGS);
		// With no separator, or only one, there is no middle to drop, so the path is returned
		// whole even when it is too long.
		if (lastSep < 0 || firstSep < 0 || lastSep == firstSep)
		{
			return path;
		}

		StringBuffer suffix = new StringBuffer(builder.substring(lastSep));
		StringBuffer prefix = new StringBuffer(builder.substring(0, firstSep+1));
		
		// builder now holds only the middle; prefix ends with its separator and suffix starts with
		// one.
		builder.delete(lastSep, Integer.MAX_VALUE);
		builder.delete(0, firstSep+1);
		
		// Three characters are reserved for the ellipsis. The first and last segments are never
		// cut, so the result can still exceed length.
		int targetLength = length - "...".length();
		
		boolean checkPre = true;
		boolean checkSuff = true;
		int currLength = suffix.length() + prefix.length();
		
		// For a/b/c/d/e.txt with length 12: prefix a/, suffix /e.txt, middle b/c/d, target 9,
		// current 8. Adding /d or b/ gives 10, so both sides stop and the result is a/.../e.txt.
		while ((checkPre || checkSuff) && (currLength < targetLength) && (builder.length() > 0))
		{
			if (checkSuff)
			{
				lastSep = lastIndexOfAny(builder, builder.length(), PATH_SEPARATOR_STRINGS);
				if (lastSep == INCORRECT_INDEX)
				{
					break;
				}
				
				if ((currLength + builder.length() - lastSep) <= targetLength)
				{
					suffix.insert(0, builder.substring(lastSep));
					currLength = suffix.length() + prefix.length();
					builder.delete(lastSep, Integer.MAX_VALUE);
				}
				else
				{
					checkSuff = false;
				}
			}
			
			if (checkPre)
			{
				firstSep = indexOfAny(builder, 0, PATH_SEPARATOR_STRINGS);
				if (firstSep == INCORRECT_INDEX)
				{
					break;
				}
				if ((currLength + firstSep + 1) <= targetLength)
				{
					prefix.append(builder.substring(0, firstSep+1));
					currLength = suffix.length() + prefix.length();
					builder.delete(0, firstSep+1);
				}
				else
				{
					checkPre = false;
				}
			}
		}
		
		return prefix + "..." + suffix;
	}

	public static String getFileName(String path) {
		String fileName = "";
		if (com.google.common.base.Strings.isNullOrEmpty(path)) {
			return fileName;
		}
		if (path.contains(WINDOWS_PATH_SEPARATOR_STRING) || path.contains(UNIX_PATH_SEPARATOR_STRING)) {
			int lastIndexOfFileSeparator = getLastIndexOfFileSeparator(path);
			fileName = path.substring(lastIndexOfFileSeparator + 1);
		} else {
			fileName = path;
		}
		return fileName;
	}

	private static int getLastIndexOfFileSeparator(String path) {
		int lastIndexOfFileSeparator = INCORRECT_INDEX;
		if (com.google.common.base.Strings.isNullOrEmpty(path)) {
			return lastIndexOfFileSeparator;
		}
		// When any backslash is present, only the last backslash counts, so a\b/c yields b/c.
		if (path.contains(WINDOWS_PATH_SEPARATOR_STRING)) {
			lastIndexOfFileSeparator = path.lastIndexOf(WINDOWS_PATH_SEPARATOR_STRING);
		} else {
			lastIndexOfFileSeparator = path.lastIndexOf(UNIX_PATH_SEPARATOR_STRING);
		}
		return lastIndexOfFileSeparator;
	}
}

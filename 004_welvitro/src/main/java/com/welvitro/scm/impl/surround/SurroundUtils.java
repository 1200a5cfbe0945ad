package com.welvitro.scm.impl.surround;

import java.util.ArrayList;
import java.util.List;

/**
 * Splitting of sscm output lines whose columns are separated by known words, such as the file
 * actions of a changelist.
 */
public final class SurroundUtils {
	private SurroundUtils() {
	}

	/**
	 * Splits the line at each token that stands between whitespace (or at the line's end), giving
	 * text, token, text, token, ..., text. The text after a token keeps its leading whitespace.
	 * For example "a.txt  Check In  7" with tokens {"Check In"} gives "a.txt ", "Check In", "  7".
	 * A line without a token gives the line alone.
	 */
	public static String[] splitByWhitespaceDelimitedTokens(String line, String[] tokens) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int i = 0;
		while (i < line.length()) {
			String found = null;
			if (i > 0 && Character.isWhitespace(line.charAt(i - 1))) {
				for (String token : tokens) {
					int end = i + token.length();
					if (line.startsWith(token, i) && (end == line.length() || Character.isWhitespace(line.charAt(end)))
							&& (found == null || token.length() > found.length())) {
						found = token;
					}
				}
			}
			if (found != null) {
				parts.add(line.substring(start, i));
				parts.add(found);
				i += found.length();
				start = i;
			} else {
				i++;
			}
		}
		parts.add(line.substring(start));
		return parts.toArray(new String[parts.size()]);
	}
}

package com.welvitro.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the tokens, the matches of a pattern, of a text.
 */
public class TemplateStringTokenizer {
	private final String text;
	private final Pattern tokenPattern;

	public TemplateStringTokenizer(String text, Pattern tokenPattern) {
		this.text = text;
		this.tokenPattern = tokenPattern;
	}

	/**
	 * Whether the character at offset lies in a token; if so, the token's start and end (one past
	 * its last character) are stored in startStop[0] and startStop[1].
	 */
	public boolean findTokenAtOffset(int offset, int[] startStop) {
		Matcher m = tokenPattern.matcher(text);
		while (m.find()) {
			if (m.start() > offset) {
				return false;
			}
			if (offset < m.end() && m.end() > m.start()) {
				startStop[0] = m.start();
				startStop[1] = m.end();
				return true;
			}
		}
		return false;
	}
}

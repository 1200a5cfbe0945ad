/*
 * Extracts and normalizes the text of review comments stored as HTML fragments. getPureUserComment
 * skips leading tags and cuts at the next tag, getFirstLineUserComment takes the first non-empty
 * line split on div and br markup, and standardize caps the length and strips one font colour. All
 * work is plain string scanning without an HTML parser, so only the exact lowercase tag spellings
 * written here are recognized.
 */
package com.welvitro.ccollab.datamodel.utils;

import java.util.Arrays;
import java.util.List;

public class CommentUtils {
	/**
	 * Longer text is cut to this many characters and gets "... " appended, giving 16004
	 * characters.
	 */
	private static final int STANDART_MESSAGE_LENGTH = 16000;

	private CommentUtils() {
	}

	public static String surroundByDiv(String commentText) {
		return "<div>" + commentText + "</div>";
	}

	/**
	 * Example: "<div>Hi</div>" gives start 5 after skipping "<div>" and end 7 at the next "<", so
	 * the result is "Hi".
	 */
	public static String getPureUserComment(String commentText) {
		int startOfUserComment = getStartIndexOfUserComment(commentText);
		int endOfUserComment = getEndIndexOfUserComment(commentText,
				startOfUserComment);
		return commentText.substring(startOfUserComment, endOfUserComment);
	}

	/**
	 * The length is capped before the colour is removed, so the 16000 cut applies to the original
	 * markup.
	 */
	public static String standardize(String commentText, String textColor) {
		String standardizedText = standardizeByLength(commentText);
		standardizedText = standardizeByColor(standardizedText, textColor);
		return standardizedText;
	}

	private static String standardizeByLength(String commentText) {
		if (commentText.length() > STANDART_MESSAGE_LENGTH) {
			return commentText.substring(0, STANDART_MESSAGE_LENGTH) + "... ";
		}
		return commentText;
	}

	private static String standardizeByColor(String commentText, String textColor) {
		// textColor is lowercased and placed in a regular expression; with "#FF0000", the text
		// font color="#ff0000" becomes just font, while a colour spelled in uppercase in the text
		// stays unchanged.
		return commentText.replaceAll("font color=\"" + textColor.toLowerCase() + "\"", "font");
	}

	/**
	 * Example: "<div>Hello<br>World</div>" splits on "<div>" into "" and "Hello<br>World</div>";
	 * the first non-empty piece splits on "<br>" and yields "Hello".
	 */
	public static String getFirstLineUserComment(String commentText) {
		List<String> linesByDiv = Arrays.asList(commentText.split("<div>"));
		List<String> linesByBR = Arrays.asList(commentText.split("<br>"));
		if (linesByDiv.isEmpty() && linesByBR.isEmpty()) {
			return "";
		}
		// The div split is empty only when the text is made of nothing but "<div>" repeats; if
		// this br scan finds no non-empty line, the method falls through and returns "".
		if (linesByDiv.isEmpty()) {
			for (String line : linesByBR) {
				if (0 != line.length()) {
					return line;
				}
			}
		}
		for (String line : linesByDiv) {
			if (0 != line.length()) {
				List<String> partialLine = Arrays.asList(line.split("<br>"));
				if (partialLine.isEmpty() || 0 == partialLine.get(0).length()) {
					return line;
				} else {
					return partialLine.get(0).replace("</div>", "");
				}
			}
		}

		return "";
	}

	private static int getStartIndexOfUserComment(String commentText) {
		int firstOpenBracket = commentText.indexOf("<");
		int indexOfCurrentCloseBracket = commentText.indexOf(">");

		// Text not starting with "<", or containing no ">", is taken as plain text from index 0.
		if (0 != firstOpenBracket || 0 > indexOfCurrentCloseBracket) {
			return 0;
		} else {
			int indexOfNextChar = indexOfCurrentCloseBracket;
			// Walks over back-to-back tags: for "<div><b>Hi" the first ">" is at 4, index 5 holds
			// "<", the next ">" is at 7, and index 8 is returned. The walk stops at "<!--" or
			// "<code>", which count as content.
			do {
				indexOfNextChar++;
				if (!nextCharIsOpenBracket(indexOfNextChar, commentText)) {
					return indexOfNextChar;
				}
				indexOfCurrentCloseBracket = commentText.indexOf(
						">", indexOfNextChar);
				if (0 > indexOfCurrentCloseBracket) {
					return indexOfNextChar;
				}
				indexOfNextChar = indexOfCurrentCloseBracket;
			} while (true);
		}
	}

	/**
	 * True only for a "<" that does not begin "<!--" or "<code>"; an index past the end gives
	 * false, which ends the walk in getStartIndexOfUserComment.
	 */
	private static boolean nextCharIsOpenBracket(int charIndex, String commentText) {
		if (charIndex >= commentText.length()) {
			return false;
		}
		char nextChar = commentText.charAt(charIndex);
		String nextString = new String(new char[]{nextChar});
		String commentsStartChars = "<!--";
		String codeStartChars = "<code>";
		return "<".equals(nextString)
				&& !commentsStartChars.equals(commentText.substring(charIndex, (Math.min(charIndex
				+ commentsStartChars.length(), commentText.length()))))
				&& !codeStartChars.equals(commentText.substring(charIndex, (Math.min(charIndex
				+ codeStartChars.length(), commentText.length()))));
	}

	private static int getEndIndexOfUserComment(String commentText, int startOfUserComment) {
		int indexOfNextOpenBracket = commentText.indexOf("<",
				startOfUserComment);
		if (-1 == indexOfNextOpenBracket) {
			return commentText.length();
		} else {
			// On a "</code>" tag the method recurses with startOfUserComment moved seven
			// characters forward and returns whatever index that search finds.
			if (commentText.substring(indexOfNextOpenBracket,
					Math.min(indexOfNextOpenBracket + 7, commentText.length()))
					.equals("</code>")) {
				indexOfNextOpenBracket = getEndIndexOfUserComment(commentText,
						startOfUserComment + 7);
			}
			return indexOfNextOpenBracket;
		}
	}


}

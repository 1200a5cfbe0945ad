package com.welvitro.util;

import com.google.common.base.Function;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * String helpers used all over the program.
 */
public final class Strings {
	/** Hangul syllables, jamo and compatibility jamo. */
	public static final Character.UnicodeBlock[] KOREAN_UNICODE_BLOCKS = {
			Character.UnicodeBlock.HANGUL_SYLLABLES,
			Character.UnicodeBlock.HANGUL_JAMO,
			Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO };

	private static final String[] ORDINAL_WORDS = { "zeroth", "first", "second", "third", "fourth", "fifth",
			"sixth", "seventh", "eighth", "ninth", "tenth" };

	/**
	 * Gives the text that stands for an element in a human-readable list.
	 */
	public interface IHumanReadableStringProvider<T> {
		String getHumanReadableString(T element);
	}

	private Strings() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * True when the string holds a character other than white space.
	 */
	public static boolean containsData(String s) {
		return StringUtils.isNotBlank(s);
	}

	public static String defaultIfBlank(String s, String defaultValue) {
		return StringUtils.isBlank(s) ? defaultValue : s;
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	public static boolean endsWithIgnoreCase(String s, String suffix) {
		return s != null && suffix != null
				&& s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
	}

	/**
	 * Compares two strings, nulls first.
	 */
	public static int compareTo(String a, String b, boolean caseSensitive) {
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		return caseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b);
	}

	/**
	 * The lines of the text, without their terminators ("\r\n", "\n" or "\r"). A terminator at the
	 * very end starts no further line.
	 */
	public static String[] breakIntoLines(String text) {
		if (text == null || text.length() == 0) {
			return new String[0];
		}
		String[] lines = text.split("\r\n|\n|\r", -1);
		if (lines[lines.length - 1].length() == 0) {
			lines = Arrays.copyOf(lines, lines.length - 1);
		}
		return lines;
	}

	public static String[] breakIntoLines(Reader reader) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		List<String> lines = new ArrayList<String>();
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			lines.add(line);
		}
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * The lines that a diff compares: as {@link #breakIntoLines(Reader)}.
	 */
	public static String[] breakIntoLinesForDiff(Reader reader) throws IOException {
		return breakIntoLines(reader);
	}

	public static String getFirstLine(String text) {
		if (text == null) {
			return null;
		}
		String[] lines = breakIntoLines(text);
		return lines.length == 0 ? "" : lines[0];
	}

	/**
	 * The string cut to at most maxLength characters, the last three of which are then "...".
	 */
	public static String getLimitedLengthString(String s, int maxLength) {
		if (s == null || s.length() <= maxLength) {
			return s;
		}
		return maxLength <= 3 ? s.substring(0, maxLength) : s.substring(0, maxLength - 3) + "...";
	}

	/**
	 * Cuts the text to at most maxLength characters.
	 */
	public static void limitLength(StringBuilder s, int maxLength) {
		if (s.length() > maxLength) {
			s.setLength(maxLength);
		}
	}

	/**
	 * A substring whose bounds are first clamped into the string.
	 */
	public static String substringClamped(String s, int start) {
		return substringClamped(s, start, s.length());
	}

	public static String substringClamped(String s, int start, int end) {
		int to = Math.max(0, Math.min(end, s.length()));
		int from = Math.max(0, Math.min(start, to));
		return s.substring(from, to);
	}

	public static String removeTrailingSlash(String s) {
		return (s != null && (s.endsWith("/") || s.endsWith("\\"))) ? s.substring(0, s.length() - 1) : s;
	}

	public static String quote(String s) {
		return "\"" + s + "\"";
	}

	/**
	 * Quotes the text when it holds white space or a quote, escaping quotes and backslashes, so
	 * {@link #parseStringTokens(String)} reads it back as one token.
	 */
	public static String conditionalQuote(String s) {
		if (s.length() > 0 && !StringUtils.containsAny(s, " \t\r\n\"")) {
			return s;
		}
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/**
	 * Splits a command line into tokens at white space. Double quotes group a token and are
	 * dropped; inside quotes a backslash escapes a quote or a backslash.
	 */
	public static String[] parseStringTokens(String line) {
		List<String> tokens = listStringTokens(line, true);
		return tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * As {@link #parseStringTokens(String)}; with stripQuotes false the quotes stay in the tokens.
	 */
	public static ArrayList<String> listStringTokens(String line, boolean stripQuotes) {
		ArrayList<String> tokens = new ArrayList<String>();
		if (line == null) {
			return tokens;
		}
		StringBuilder token = null;
		boolean inQuotes = false;
		for (int k = 0; k < line.length(); k++) {
			char c = line.charAt(k);
			if (!inQuotes && Character.isWhitespace(c)) {
				if (token != null) {
					tokens.add(token.toString());
					token = null;
				}
				continue;
			}
			if (token == null) {
				token = new StringBuilder();
			}
			if (c == '"') {
				inQuotes = !inQuotes;
				if (!stripQuotes) {
					token.append(c);
				}
			} else if (c == '\\' && inQuotes && k + 1 < line.length()
					&& (line.charAt(k + 1) == '"' || line.charAt(k + 1) == '\\')) {
				if (!stripQuotes) {
					token.append(c);
				}
				token.append(line.charAt(++k));
			} else {
				token.append(c);
			}
		}
		if (token != null) {
			tokens.add(token.toString());
		}
		return tokens;
	}

	/**
	 * The arguments as one command line, each quoted where needed.
	 */
	public static String joinCommandLine(String... args) {
		return joinCommandLine(Arrays.asList(args));
	}

	public static String joinCommandLine(Collection<String> args) {
		StringBuilder result = new StringBuilder();
		for (String arg : args) {
			if (result.length() > 0) {
				result.append(' ');
			}
			result.append(conditionalQuote(arg));
		}
		return result.toString();
	}

	/**
	 * Fills {0}, {1}, ... with the values, as MessageFormat does (so a quote must be doubled; see
	 * {@link #escapeForSubstitute(String)}).
	 */
	public static String substitute(String pattern, Object... values) {
		return MessageFormat.format(pattern, values);
	}

	/**
	 * Escapes the text so that {@link #substitute(String, Object...)} gives it back unchanged.
	 */
	public static String escapeForSubstitute(String text) {
		return text.replace("'", "''").replace("{", "'{'").replace("}", "'}'");
	}

	public static String escapeForPattern(String text) {
		return Pattern.quote(text);
	}

	/**
	 * Appends all parts to the builder and returns it.
	 */
	public static StringBuilder build(StringBuilder builder, Object... parts) {
		for (Object part : parts) {
			builder.append(part);
		}
		return builder;
	}

	/**
	 * The elements as "a, b and c" (or "a, b or c").
	 */
	public static String joinHumanReadable(Collection<?> items, boolean useOr) {
		return joinHumanReadable(items, null, useOr, null);
	}

	public static <T> String joinHumanReadable(Collection<? extends T> items, final Function<? super T, String> toText,
			boolean useOr) {
		return joinHumanReadable(items, new IHumanReadableStringProvider<T>() {
			@Override
			public String getHumanReadableString(T element) {
				return toText.apply(element);
			}
		}, useOr, null);
	}

	/**
	 * The elements (as the provider gives them, or as toString when it is null) as "a, b and c"
	 * (or "or" when useOr). An empty list gives emptyText, or "" when that is null.
	 */
	public static <T> String joinHumanReadable(Collection<? extends T> items, IHumanReadableStringProvider<T> provider,
			boolean useOr, String emptyText) {
		if (items == null || items.isEmpty()) {
			return emptyText == null ? "" : emptyText;
		}
		StringBuilder result = new StringBuilder();
		int k = 0;
		for (T item : items) {
			appendSeparator(result, k++, items.size(), useOr);
			result.append(provider != null ? provider.getHumanReadableString(item) : String.valueOf(item));
		}
		return result.toString();
	}

	private static void appendSeparator(StringBuilder result, int index, int size, boolean useOr) {
		if (index > 0) {
			result.append(index == size - 1 ? (useOr ? " or " : " and ") : ", ");
		}
	}

	/**
	 * At most maxCount of the values, joined by ", ", then "..." if some were left out.
	 */
	public static String limitedJoin(int maxCount, String[] values) {
		StringBuilder result = new StringBuilder();
		for (int k = 0; k < values.length && k < maxCount; k++) {
			if (k > 0) {
				result.append(", ");
			}
			result.append(values[k]);
		}
		if (values.length > maxCount) {
			result.append(", ...");
		}
		return result.toString();
	}

	/**
	 * "1st", "2nd", "3rd", "4th", "11th", "21st" ...
	 */
	public static String getOrdinalText(int n) {
		return getOrdinalText(n, true);
	}

	/**
	 * As {@link #getOrdinalText(int)}; without digits, 0 to 10 are written as words ("first").
	 */
	public static String getOrdinalText(int n, boolean digits) {
		if (!digits && n >= 0 && n < ORDINAL_WORDS.length) {
			return ORDINAL_WORDS[n];
		}
		int mod100 = Math.abs(n) % 100;
		int mod10 = Math.abs(n) % 10;
		String suffix = "th";
		if (mod100 < 11 || mod100 > 13) {
			suffix = mod10 == 1 ? "st" : mod10 == 2 ? "nd" : mod10 == 3 ? "rd" : "th";
		}
		return n + suffix;
	}

	/**
	 * A readable form of any value, arrays, collections and maps included.
	 */
	public static String getDebugString(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof String) {
			return "\"" + value + "\"";
		}
		if (value.getClass().isArray()) {
			StringBuilder result = new StringBuilder("[");
			for (int k = 0; k < Array.getLength(value); k++) {
				result.append(k > 0 ? ", " : "").append(getDebugString(Array.get(value, k)));
			}
			return result.append(']').toString();
		}
		if (value instanceof Map<?, ?>) {
			StringBuilder result = new StringBuilder("{");
			Iterator<? extends Map.Entry<?, ?>> entries = ((Map<?, ?>) value).entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<?, ?> entry = entries.next();
				result.append(getDebugString(entry.getKey())).append('=').append(getDebugString(entry.getValue()));
				result.append(entries.hasNext() ? ", " : "");
			}
			return result.append('}').toString();
		}
		if (value instanceof Iterable<?>) {
			StringBuilder result = new StringBuilder("[");
			Iterator<?> items = ((Iterable<?>) value).iterator();
			while (items.hasNext()) {
				result.append(getDebugString(items.next())).append(items.hasNext() ? ", " : "");
			}
			return result.append(']').toString();
		}
		return value.toString();
	}

	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The text as a JavaScript string literal, safe inside an HTML script element.
	 */
	public static String encodeJsStringInScript(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder result = new StringBuilder("\"");
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if (c == '"' || c == '\\') {
				result.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'' || c == '\u2028' || c == '\u2029') {
				result.append(String.format("\\u%04x", (int) c));
			} else {
				result.append(c);
			}
		}
		return result.append('"').toString();
	}

	/**
	 * The text with the characters that XML 1.0 does not allow removed.
	 */
	public static String cleanForXML10(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)) {
				result.append(c);
			} else if (Character.isHighSurrogate(c) && k + 1 < s.length() && Character.isLowSurrogate(s.charAt(k + 1))) {
				result.append(c).append(s.charAt(++k));
			}
		}
		return result.toString();
	}

	/**
	 * A Java identifier made from the text: "Due By Phase" gives "dueByPhase".
	 */
	public static String toJavaIdentifier(String text) {
		StringBuilder result = new StringBuilder();
		boolean upperNext = false;
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			if (result.length() == 0 ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c)) {
				result.append(result.length() == 0 ? Character.toLowerCase(c) : upperNext ? Character.toUpperCase(c) : c);
				upperNext = false;
			} else {
				upperNext = result.length() > 0;
			}
		}
		return result.length() == 0 ? "_" : result.toString();
	}

	public static String byteCountToDisplaySize(long bytes) {
		return FileUtils.byteCountToDisplaySize(bytes);
	}

	/**
	 * True when the text has both upper-case and lower-case letters.
	 */
	public static boolean isMixedCase(String s) {
		return !s.equals(s.toLowerCase()) && !s.equals(s.toUpperCase());
	}

	public static boolean isAtLeastTwoWordsWithWhitespace(String s) {
		return s.trim().split("\\s+").length >= 2;
	}

	public static boolean allCharactersInBlocks(String s, Character.UnicodeBlock[] blocks) {
		List<Character.UnicodeBlock> allowed = Arrays.asList(blocks);
		for (int k = 0; k < s.length(); k++) {
			if (!allowed.contains(Character.UnicodeBlock.of(s.charAt(k)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The text cut to maxLength characters, the end replaced by a hash of the whole text when it
	 * is too long, so different long texts stay different.
	 */
	public static String getUniqueShortString(String s, int maxLength) {
		if (s.length() <= maxLength) {
			return s;
		}
		String hash = Integer.toHexString(s.hashCode());
		return s.substring(0, Math.max(0, maxLength - hash.length() - 1)) + "_" + hash;
	}
}

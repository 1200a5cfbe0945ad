package com.welvitro.filetypes;

import com.welvitro.highlighting.IBaseLexicalInfo;
import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.IHighlightingSchemasManager;
import com.welvitro.highlighting.ILexemePattern;
import com.welvitro.highlighting.LexemeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits contents into lines and lexemes, and finds the highlighting schema or the built-in file
 * type of a file.
 */
public final class FileTypeUtils {
	private static final String DOUBLE_QUOTED = "\"(?:\\\\.|[^\"\\\\\\r\\n])*\"";
	private static final String SINGLE_QUOTED = "'(?:\\\\.|[^'\\\\\\r\\n])*'";
	private static final String LINE_COMMENT_SLASHES = "//[^\\r\\n]*";
	private static final String BLOCK_COMMENT = "(?s)/\\*.*?\\*/";
	private static final String LINE_COMMENT_HASH = "#[^\\r\\n]*";

	/** The built-in file types, by the comment syntax of their languages. */
	private static final FileTypeBase[] FILE_TYPES = {
			new FileTypeBase("C-like",
					new String[] { "c", "h", "cc", "cpp", "cxx", "hh", "hpp", "hxx", "java", "cs", "js", "jsx", "ts",
							"tsx", "go", "swift", "kt", "kts", "scala", "groovy", "gradle", "php", "m", "mm", "rs",
							"dart", "css", "less", "scss" },
					new String[] { LINE_COMMENT_SLASHES, BLOCK_COMMENT }, new String[] { DOUBLE_QUOTED, SINGLE_QUOTED }),
			new FileTypeBase("Script",
					new String[] { "py", "sh", "bash", "ksh", "zsh", "rb", "pl", "pm", "r", "tcl", "yaml", "yml",
							"properties", "conf", "cfg", "ini", "mk", "cmake", "ps1", "toml" },
					new String[] { LINE_COMMENT_HASH }, new String[] { DOUBLE_QUOTED, SINGLE_QUOTED }),
			new FileTypeBase("SQL", new String[] { "sql" }, new String[] { "--[^\\r\\n]*", BLOCK_COMMENT },
					new String[] { SINGLE_QUOTED, DOUBLE_QUOTED }),
			new FileTypeBase("Markup", new String[] { "xml", "html", "htm", "xhtml", "xsd", "xsl", "xslt", "jsp", "svg" },
					new String[] { "(?s)<!--.*?-->" }, new String[] {}) };

	private FileTypeUtils() {
	}

	/**
	 * The built-in file type of the file's extension, in any case, or null.
	 */
	public static FileTypeBase getFileTypeByFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		String name = fileName.toLowerCase(Locale.ENGLISH);
		String extension = name.substring(name.lastIndexOf('.') + 1);
		if (extension.length() == name.length() || extension.indexOf('/') >= 0 || extension.indexOf('\\') >= 0) {
			return null;
		}
		for (FileTypeBase type : FILE_TYPES) {
			if (type.getExtensions().contains(extension)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * One ParsePoint per line. "\r\n", "\n" and "\r" end a line; a terminator at the very end
	 * starts no further line, and empty content has no lines.
	 */
	public static List<ParsePoint> parseLines(String content) {
		List<ParsePoint> lines = new ArrayList<ParsePoint>();
		int start = 0;
		int length = content.length();
		for (int k = 0; k < length; k++) {
			char c = content.charAt(k);
			if (c == '\n' || c == '\r') {
				lines.add(new ParsePoint(start, k - 1, LexemeType.UNDEFINED));
				if (c == '\r' && k + 1 < length && content.charAt(k + 1) == '\n') {
					k++;
				}
				start = k + 1;
			}
		}
		if (start < length) {
			lines.add(new ParsePoint(start, length - 1, LexemeType.UNDEFINED));
		}
		return lines;
	}

	/**
	 * The lexemes of the content (comments, strings, constants, keywords, embedded code and other
	 * patterns), in order and not overlapping. The earliest match of an enabled pattern or keyword
	 * wins, the longer one on a tie, so a comment marker inside a string starts no comment. No
	 * lexical info gives no lexemes.
	 */
	public static List<ParsePoint> parseContent(IBaseLexicalInfo lexicalInfo, String content) {
		List<ParsePoint> points = new ArrayList<ParsePoint>();
		if (lexicalInfo == null) {
			return points;
		}
		List<Matcher> matchers = new ArrayList<Matcher>();
		List<LexemeType> types = new ArrayList<LexemeType>();
		addMatchers(lexicalInfo.getCommentPatterns(), LexemeType.COMMENT, content, matchers, types);
		addMatchers(lexicalInfo.getStringPatterns(), LexemeType.STRING, content, matchers, types);
		addMatchers(lexicalInfo.getInnerPatterns(), LexemeType.INNER, content, matchers, types);
		addMatchers(lexicalInfo.getConstantPatterns(), LexemeType.CONSTANT, content, matchers, types);
		addMatchers(lexicalInfo.getKeywordPatterns(), LexemeType.KEYWORD, content, matchers, types);
		addMatchers(lexicalInfo.getFunctionalPatterns(), LexemeType.FUNCTIONAL, content, matchers, types);
		Pattern keywords = keywordPattern(lexicalInfo);
		if (keywords != null) {
			matchers.add(keywords.matcher(content));
			types.add(LexemeType.KEYWORD);
		}
		// Each matcher's next match is kept until the scan passes its start.
		int[] starts = new int[matchers.size()];
		int[] ends = new int[matchers.size()];
		Arrays.fill(starts, -2);
		int pos = 0;
		while (pos < content.length()) {
			int best = -1;
			for (int k = 0; k < matchers.size(); k++) {
				if (starts[k] != -1 && starts[k] < pos) {
					Matcher m = matchers.get(k);
					int from = pos;
					starts[k] = -1;
					while (from <= content.length() && m.find(from)) {
						if (m.end() > m.start()) {
							starts[k] = m.start();
							ends[k] = m.end();
							break;
						}
						from = m.start() + 1;
					}
				}
				if (starts[k] >= 0 && (best < 0 || starts[k] < starts[best]
						|| (starts[k] == starts[best] && ends[k] > ends[best]))) {
					best = k;
				}
			}
			if (best < 0) {
				break;
			}
			points.add(new ParsePoint(starts[best], ends[best] - 1, types.get(best)));
			pos = ends[best];
		}
		return points;
	}

	/**
	 * Matches any of the keywords as a whole word; letters, digits, '_' and the extra keyword
	 * characters make up words.
	 */
	private static Pattern keywordPattern(IBaseLexicalInfo lexicalInfo) {
		List<String> keywords = lexicalInfo.getKeywords();
		if (keywords == null || keywords.isEmpty()) {
			return null;
		}
		StringBuilder alternatives = new StringBuilder();
		for (String keyword : keywords) {
			if (keyword.trim().length() > 0) {
				alternatives.append(alternatives.length() > 0 ? "|" : "").append(Pattern.quote(keyword.trim()));
			}
		}
		if (alternatives.length() == 0) {
			return null;
		}
		StringBuilder wordChar = new StringBuilder("\\w");
		String extra = lexicalInfo.getExtraKeywordChars();
		for (int k = 0; extra != null && k < extra.length(); k++) {
			char c = extra.charAt(k);
			wordChar.append(Character.isLetterOrDigit(c) ? "" : "\\").append(c);
		}
		String regex = "(?<![" + wordChar + "])(?:" + alternatives + ")(?![" + wordChar + "])";
		return Pattern.compile(regex, lexicalInfo.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	private static void addMatchers(List<ILexemePattern> patterns, LexemeType type, String content,
			List<Matcher> matchers, List<LexemeType> types) {
		if (patterns == null) {
			return;
		}
		for (ILexemePattern pattern : patterns) {
			if (pattern.isEnabled() && pattern.getRegExPattern() != null) {
				matchers.add(pattern.getRegExPattern().matcher(content));
				types.add(type);
			}
		}
	}

	/**
	 * The first schema that lists the file's extension (without the dot, in any case), or null.
	 */
	public static IHighlightingSchema getHighlightingSchema(IHighlightingSchemasManager manager, String filePath) {
		if (manager == null || filePath == null) {
			return null;
		}
		String path = filePath.toLowerCase(Locale.ENGLISH);
		for (IHighlightingSchema schema : manager.enumSchemas()) {
			for (String extension : schema.getExtensions()) {
				if (extension.length() > 0 && path.endsWith("." + extension.toLowerCase(Locale.ENGLISH))) {
					return schema;
				}
			}
		}
		return null;
	}
}

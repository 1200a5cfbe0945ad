/*
 * Runs the two LineCountUtils counters over a Java-like before/after pair. DEFAULT_COUNTER counts
 * every line, while SLOC_COUNTER counts only lines with code left after the local
 * JavaLexicalInfo's comment and string patterns are applied. The two-argument count takes UTF-8
 * ContentSourceByteArray inputs, prior version first, and returns Counts with the total and the
 * added, modified, removed and delta figures. The one-argument count reads a single version.
 */
package com.welvitro.linecount;

import static org.junit.Assert.assertEquals;

import com.welvitro.filetypes.coloring.ContentSourceByteArray;
import com.welvitro.highlighting.IBaseLexicalInfo;
import com.welvitro.highlighting.ILexemePattern;
import com.welvitro.linecount.ITextLinesCounter.Counts;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Counts a before/after pair the way the server's file metrics do: both contents as byte arrays
 * with the file's lexical info, prior content first.
 */
public class LineCountUtilsTest {
	private static final String BEFORE = "int a = 1;\n"
			+ "// note\n"
			+ "int b = 2;\n"
			+ "\n"
			+ "/* block\n"
			+ "   comment */\n"
			+ "int c = 3;\n";

	private static final String AFTER = "int a = 1;\n"
			+ "// changed note\n"
			+ "int b = 20;\n"
			+ "\n"
			+ "/* block\n"
			+ "   comment */\n"
			+ "int c = 3;\n"
			+ "String d = \"// no comment\";\r\n"
			+ "   \n";

	@Test
	public void countsLinesAndSourceLinesOfABeforeAfterPair() {
		IBaseLexicalInfo java = new JavaLexicalInfo();

		Counts lines = LineCountUtils.DEFAULT_COUNTER.count(source(BEFORE, java), source(AFTER, java));
		// 9 lines = 7 kept + 2 appended, and the delta 2 is 9 after minus 7 before.
		assertEquals(9, lines.lines);
		assertEquals(2, lines.linesAdded);
		assertEquals(2, lines.linesModified);
		assertEquals(0, lines.linesRemoved);
		assertEquals(2, lines.linesDelta);

		// Source lines leave out blank and comment lines; the string holding "//" is code.
		Counts sloc = LineCountUtils.SLOC_COUNTER.count(source(BEFORE, java), source(AFTER, java));
		// AFTER holds 4 code lines: the three int lines and the String line. The edited note is a
		// comment, so only "b = 20" counts as modified, and only the String line counts as added.
		assertEquals(4, sloc.lines);
		assertEquals(1, sloc.linesAdded);
		assertEquals(1, sloc.linesModified);
		assertEquals(0, sloc.linesRemoved);
		assertEquals(1, sloc.linesDelta);

		// BEFORE alone has 3 code lines, which is why the source-line delta above is 4 - 3 = 1.
		assertEquals(3, LineCountUtils.SLOC_COUNTER.count(source(BEFORE, java)).lines);
	}

	private static ContentSourceByteArray source(String text, IBaseLexicalInfo lexicalInfo) {
		return new ContentSourceByteArray(text.getBytes(StandardCharsets.UTF_8), lexicalInfo, null);
	}

	/**
	 * Supplies only comment and string patterns. Every other list is empty, and there is no inner
	 * lexical info.
	 */
	private static final class JavaLexicalInfo implements IBaseLexicalInfo {
		@Override
		public boolean isCaseSensitive() {
			return true;
		}

		@Override
		public List<ILexemePattern> getCommentPatterns() {
			return Arrays.asList(pattern("//[^\\r\\n]*"), pattern("(?s)/\\*.*?\\*/"));
		}

		@Override
		public List<ILexemePattern> getStringPatterns() {
			// Matches a double-quoted literal with backslash escapes, so the "//" inside the
			// String line is part of a string.
			return Collections.singletonList(pattern("\"(\\\\.|[^\"\\\\])*\""));
		}

		@Override
		public List<ILexemePattern> getConstantPatterns() {
			return Collections.emptyList();
		}

		@Override
		public List<ILexemePattern> getFunctionalPatterns() {
			return Collections.emptyList();
		}

		@Override
		public List<ILexemePattern> getInnerPatterns() {
			return Collections.emptyList();
		}

		@Override
		public IBaseLexicalInfo getInnerLexicalInfo() {
			return null;
		}

		@Override
		public List<String> getKeywords() {
			return Collections.emptyList();
		}

		@Override
		public String getExtraKeywordChars() {
			return "";
		}

		@Override
		public List<ILexemePattern> getKeywordPatterns() {
			return Collections.emptyList();
		}

		/**
		 * The title and description both echo the regex, and getRegExPattern compiles it again on
		 * every call.
		 */
		private static ILexemePattern pattern(final String regex) {
			return new ILexemePattern() {
				@Override
				public String getTitle() {
					return regex;
				}

				@Override
				public String getDescription() {
					return regex;
				}

				@Override
				public boolean isEnabled() {
					return true;
				}

				@Override
				public Pattern getRegExPattern() {
					return Pattern.compile(regex);
				}
			};
		}
	}
}

/*
 * Holds the lexical rules of one built-in file type: a name, its extensions, and comment and
 * string regexes compiled once at construction into lexeme patterns that are always enabled. Each
 * pattern is titled with the type's name plus "comment" or "string", and is described by its own
 * regex text. Every other lexical category is empty, no inner language is given, and matching is
 * case sensitive.
 */
package com.welvitro.filetypes;

import com.welvitro.highlighting.IBaseLexicalInfo;
import com.welvitro.highlighting.ILexemePattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A built-in file type: the lexical rules of a family of languages, found by file name extension
 * (see {@link FileTypeUtils#getFileTypeByFileName(String)}). Only comments and strings are known.
 */
public class FileTypeBase implements IBaseLexicalInfo {
	private final String name;
	private final List<String> extensions;
	private final List<ILexemePattern> commentPatterns;
	private final List<ILexemePattern> stringPatterns;

	/**
	 * Package-private, so outside this package no code can construct a type. The extension array
	 * is wrapped by Arrays.asList, not copied, so later writes to that array show through
	 * getExtensions.
	 */
	FileTypeBase(String name, String[] extensions, String[] commentRegexes, String[] stringRegexes) {
		this.name = name;
		this.extensions = java.util.Arrays.asList(extensions);
		this.commentPatterns = patterns(name + " comment", commentRegexes);
		this.stringPatterns = patterns(name + " string", stringRegexes);
	}

	/**
	 * Each regex is compiled once here, so a malformed regex makes the constructor throw
	 * PatternSyntaxException; the returned list cannot be modified.
	 */
	private static List<ILexemePattern> patterns(final String title, String[] regexes) {
		List<ILexemePattern> result = new ArrayList<ILexemePattern>();
		for (String regex : regexes) {
			final Pattern pattern = Pattern.compile(regex);
			result.add(new ILexemePattern() {
				@Override
				public String getTitle() {
					return title;
				}

				@Override
				public String getDescription() {
					return pattern.pattern();
				}

				@Override
				public boolean isEnabled() {
					return true;
				}

				@Override
				public Pattern getRegExPattern() {
					return pattern;
				}
			});
		}
		return Collections.unmodifiableList(result);
	}

	public String getName() {
		return name;
	}

	/**
	 * The file name extensions of the type, lower case, without the dot.
	 */
	public List<String> getExtensions() {
		return extensions;
	}

	@Override
	public boolean isCaseSensitive() {
		return true;
	}

	@Override
	public List<ILexemePattern> getCommentPatterns() {
		return commentPatterns;
	}

	@Override
	public List<ILexemePattern> getStringPatterns() {
		return stringPatterns;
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
		// Null, since a built-in type embeds no second language.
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

	@Override
	public String toString() {
		return name;
	}
}

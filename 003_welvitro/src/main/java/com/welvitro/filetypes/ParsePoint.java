package com.welvitro.filetypes;

import com.welvitro.highlighting.LexemeType;

/**
 * A span of a content, from start to end, both inclusive: a line, or a lexeme such as a comment.
 * An empty line has end == start - 1. A line holds no line terminator.
 */
public final class ParsePoint {
	public final int start;
	public final int end;
	public final LexemeType type;

	public ParsePoint(int start, int end, LexemeType type) {
		this.start = start;
		this.end = end;
		this.type = type;
	}

	/**
	 * The text of this span, cut from the content it was parsed from.
	 */
	public String substring(String content) {
		return content.substring(start, end + 1);
	}

	@Override
	public String toString() {
		return type + "[" + start + ".." + end + "]";
	}
}

/*
 * Recognizes diffs written by svn and describes each side by the parenthesized text on its "---"
 * or "+++" line; the base class does the parsing itself.
 */
package com.welvitro.diffs;

import com.welvitro.streams.BufferedTypedInputStream;
import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;

/**
 * Diffs written by "svn diff": "Index:" lines, and "---"/"+++" lines that end in "(revision N)"
 * or "(working copy)", which describe the sides.
 */
public class DiffParserSubversion extends AbstractUnifiedDiffParser {
	public DiffParserSubversion(ITypedInputStream<String> lines) {
		super(lines);
	}

	@Override
	public boolean isMyFormat(BufferedTypedInputStream<String> lines) throws IOException {
		if (!hasLineStartingWith(lines, "Index: ") || !hasUnifiedFileHeader(lines)) {
			return false;
		}
		// The format is confirmed only when a "---" line among the first lines contains a revision
		// or working-copy mark.
		for (int k = 1; k < PEEK_LINES; k++) {
			String line = lines.peek(k);
			if (line == null) {
				return false;
			}
			if (line.startsWith("--- ") && (line.contains("(revision ") || line.contains("(working copy)"))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getFormatName() {
		return "Subversion";
	}

	@Override
	protected String fileDesc(String afterTab) {
		if (afterTab == null) {
			return null;
		}
		// The last parentheses count, so "(revision 12)" gives "revision 12"; without a pair, the
		// trimmed text is kept.
		int open = afterTab.lastIndexOf('(');
		int close = afterTab.lastIndexOf(')');
		return open >= 0 && close > open ? afterTab.substring(open + 1, close) : afterTab.trim();
	}
}

package com.welvitro.diffs;

import com.welvitro.streams.BufferedTypedInputStream;
import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;

/**
 * Unified diffs of any origin: whatever stands between the files is skipped, and the names and
 * descriptions are taken from the "---" and "+++" lines as they are, except that after a
 * "diff --git" line the "a/" and "b/" prefixes are taken off the names.
 */
public class DiffParserUnifiedFlexible extends AbstractUnifiedDiffParser {
	private boolean gitNames = false;

	public DiffParserUnifiedFlexible(ITypedInputStream<String> lines) {
		super(lines);
	}

	@Override
	protected void headerLine(String line) {
		if (line.startsWith("diff ")) {
			gitNames = line.startsWith("diff --git ");
		}
	}

	@Override
	protected String fileName(String name) {
		String n = name.trim();
		return gitNames && (n.startsWith("a/") || n.startsWith("b/")) ? n.substring(2) : n;
	}

	@Override
	public boolean isMyFormat(BufferedTypedInputStream<String> lines) throws IOException {
		return hasUnifiedFileHeader(lines);
	}

	@Override
	public String getFormatName() {
		return "Unified";
	}
}

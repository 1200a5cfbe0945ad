package com.welvitro.diffs;

import com.welvitro.streams.BufferedTypedInputStream;
import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Diffs written by "p4 diff -du": a line "==== //depot/path#rev - /local/path ====" names each
 * file, and unified hunks follow. The depot revision describes the old side.
 */
public class DiffParserPerforce extends AbstractUnifiedDiffParser {
	private static final Pattern HEADER = Pattern.compile("^==== (.+?)(#\\d+)?(?: \\([^)]*\\))? - (.+?) ====.*");

	public DiffParserPerforce(ITypedInputStream<String> lines) {
		super(lines);
	}

	@Override
	public boolean isMyFormat(BufferedTypedInputStream<String> lines) throws IOException {
		for (int k = 1; k < PEEK_LINES; k++) {
			String line = lines.peek(k);
			if (line == null) {
				return false;
			}
			if (HEADER.matcher(line).matches()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getFormatName() {
		return "Perforce";
	}

	@Override
	protected void headerLine(String line) {
		Matcher m = HEADER.matcher(line);
		if (m.matches()) {
			setFiles(m.group(1), m.group(3), m.group(2), "local");
		}
	}
}

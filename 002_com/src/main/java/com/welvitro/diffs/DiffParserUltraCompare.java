package com.welvitro.diffs;

import com.welvitro.streams.BufferedTypedInputStream;
import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Diff reports saved by UltraCompare in its Unix diff form. Each file's section opens with a line
 * "diff [options] old new" naming the two files; then come the changes in the normal diff form.
 * Unified or context hunks are left to the other readers.
 */
public class DiffParserUltraCompare extends AbstractNormalDiffParser {
	private static final Pattern HEADER = Pattern.compile("^diff(?:\\s+-\\S+)*\\s+(\"[^\"]+\"|\\S+)\\s+(\"[^\"]+\"|\\S+)\\s*$");

	/** When true, a report of one file without a "diff" line is accepted too; its names stay null. */
	private final boolean singleFile;

	public DiffParserUltraCompare(ITypedInputStream<String> lines, boolean singleFile) {
		super(lines);
		this.singleFile = singleFile;
	}

	@Override
	public boolean isMyFormat(BufferedTypedInputStream<String> lines) throws IOException {
		// The first line that is not blank decides: a "diff" line directly followed by a change
		// command, or (single file only) a change command.
		for (int k = 1; k < AbstractUnifiedDiffParser.PEEK_LINES; k++) {
			String line = lines.peek(k);
			if (line == null) {
				return false;
			}
			if (line.trim().length() == 0) {
				continue;
			}
			if (HEADER.matcher(line).matches()) {
				String next = lines.peek(k + 1);
				return next != null && COMMAND.matcher(next).matches();
			}
			return singleFile && COMMAND.matcher(line).matches();
		}
		return false;
	}

	@Override
	public String getFormatName() {
		return "UltraCompare";
	}

	@Override
	public DiffChunk read() throws IOException {
		String line;
		while ((line = lines.read()) != null) {
			Matcher header = HEADER.matcher(line);
			if (header.matches()) {
				prevFileName = unquote(header.group(1));
				nextFileName = unquote(header.group(2));
				continue;
			}
			Matcher command = COMMAND.matcher(line);
			if (command.matches()) {
				if (prevFileName == null && !singleFile) {
					throw new DiffParsingException("Change without file names: " + line);
				}
				return readChange(command);
			}
		}
		return null;
	}

	private static String unquote(String name) {
		return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name;
	}
}

package com.welvitro.diffs;

import com.welvitro.streams.BufferedTypedInputStream;
import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Diff reports saved by UltraCompare in its Unix diff form. Each file's section opens with a line
 * "diff [options] old new" naming the two files; then come change commands such as "3c3", "5a6,7"
 * or "8,9d7", with the old lines marked "< ", a "---" line between the two sides of a change, and
 * the new lines marked "> ". Unified or context hunks are left to the other readers.
 */
public class DiffParserUltraCompare implements IMultiFileDiffChunkReader {
	private static final Pattern HEADER = Pattern.compile("^diff(?:\\s+-\\S+)*\\s+(\"[^\"]+\"|\\S+)\\s+(\"[^\"]+\"|\\S+)\\s*$");
	private static final Pattern COMMAND = Pattern.compile("^(\\d+)(?:,(\\d+))?([acd])(\\d+)(?:,(\\d+))?\\s*$");

	private final BufferedTypedInputStream<String> lines;
	/** When true, a report of one file without a "diff" line is accepted too; its names stay null. */
	private final boolean singleFile;
	private String prevFileName;
	private String nextFileName;

	public DiffParserUltraCompare(ITypedInputStream<String> lines, boolean singleFile) {
		this.lines = BufferedTypedInputStream.createBuffered(lines);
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

	private DiffChunk readChange(Matcher command) throws IOException {
		int prevFirst = Integer.parseInt(command.group(1));
		int prevLast = command.group(2) == null ? prevFirst : Integer.parseInt(command.group(2));
		char action = command.group(3).charAt(0);
		int nextFirst = Integer.parseInt(command.group(4));
		int nextLast = command.group(5) == null ? nextFirst : Integer.parseInt(command.group(5));

		DiffChunk chunk = new DiffChunk();
		chunk.prevFileName = prevFileName;
		chunk.nextFileName = nextFileName;
		// Lines count from 1 in the command; a side without lines names the line before it.
		chunk.prevStartLine = action == 'a' ? prevFirst : prevFirst - 1;
		chunk.nextStartLine = action == 'd' ? nextFirst : nextFirst - 1;
		if (action != 'a') {
			chunk.prevLines = readLines('<', prevLast - prevFirst + 1);
		}
		if (action == 'c') {
			String separator = lines.read();
			if (separator == null || !separator.startsWith("---")) {
				throw new DiffParsingException("Expected '---' in a change of " + nextFileName + ": " + separator);
			}
		}
		if (action != 'd') {
			chunk.nextLines = readLines('>', nextLast - nextFirst + 1);
		}
		return chunk;
	}

	private String[] readLines(char marker, int count) throws IOException {
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			String line = lines.read();
			if (line == null || line.length() == 0 || line.charAt(0) != marker) {
				throw new DiffParsingException("Unexpected line in a change of " + nextFileName + ": " + line);
			}
			result[i] = (line.length() > 2 ? line.substring(2) : "") + "\n";
		}
		return result;
	}

	@Override
	public void close() throws IOException {
		lines.close();
	}
}

package com.welvitro.diffs;

import com.welvitro.streams.BufferedTypedInputStream;
import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the changes of the classic "normal" diff form: change commands such as "3c3", "5a6,7" or
 * "8,9d7", with the old lines marked "< ", a "---" line between the two sides of a change, and the
 * new lines marked "> ". Subclasses find the file names in their own header lines.
 */
public abstract class AbstractNormalDiffParser implements IMultiFileDiffChunkReader {
	protected static final Pattern COMMAND = Pattern.compile("^(\\d+)(?:,(\\d+))?([acd])(\\d+)(?:,(\\d+))?\\s*$");

	protected final BufferedTypedInputStream<String> lines;
	protected String prevFileName;
	protected String nextFileName;

	protected AbstractNormalDiffParser(ITypedInputStream<String> lines) {
		this.lines = BufferedTypedInputStream.createBuffered(lines);
	}

	protected DiffChunk readChange(Matcher command) throws IOException {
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

package com.welvitro.diffs;

import com.welvitro.streams.BufferedTypedInputStream;
import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;
import java.util.regex.Matcher;

/**
 * Diffs written by "ss diff" in its Unix format: a "Diffing: $/project/file" line names the file
 * of the database (the old side) and an "Against: path" line the local file (the new side). Then
 * come the changes in the normal diff form.
 */
public class DiffParserVss extends AbstractNormalDiffParser {
	public DiffParserVss(ITypedInputStream<String> lines) {
		super(lines);
	}

	@Override
	public boolean isMyFormat(BufferedTypedInputStream<String> lines) throws IOException {
		for (int k = 1; k < AbstractUnifiedDiffParser.PEEK_LINES; k++) {
			String line = lines.peek(k);
			if (line == null) {
				return false;
			}
			if (line.startsWith("Diffing: ")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getFormatName() {
		return "VSS";
	}

	@Override
	public DiffChunk read() throws IOException {
		String line;
		while ((line = lines.read()) != null) {
			if (line.startsWith("Diffing: ")) {
				prevFileName = line.substring(9).trim();
				nextFileName = prevFileName;
			} else if (line.startsWith("Against: ")) {
				nextFileName = line.substring(9).trim();
			} else {
				Matcher command = COMMAND.matcher(line);
				if (command.matches()) {
					if (prevFileName == null) {
						throw new DiffParsingException("Change without file names: " + line);
					}
					return readChange(command);
				}
			}
		}
		return null;
	}
}

/*
 * Splits Perforce command output into typed chunks according to each line's tag prefix. Every
 * entry point funnels its input into the BufferedReader overload, which walks the lines once and
 * keeps them in order. Lines tagged "info", "info1" or "info2" become info chunks. A charset
 * complaint becomes an error chunk, and "exit" lines are dropped. Untagged lines are either kept
 * as info or logged, depending on a flag.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.io.StringBuilderReader;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

final class CommandChunk {
	/**
	 * Output of type "info: "
	 */
	static final int TYPE_INFO = 1;

	/**
	 * Output of type "error: "
	 */
	static final int TYPE_ERROR = 2;

	/**
	 * Output of type "text: "
	 */
	static final int TYPE_TEXT = 4;

	private int _type;
	private String _data;

	public CommandChunk(int type, String data) {
		_type = type;
		_data = data;
	}

	@Override
	public String toString() {
		// Shows the numeric type, so an error chunk prints as "2: " followed by its text.
		return _type + ": " + _data;
	}

	public String getData() {
		return _data;
	}

	public int getType() {
		return _type;
	}

	/**
	 * Prefixes are tested in the order written, and the first match wins. The substring length
	 * equals the prefix length, so "error: no such file" yields TYPE_ERROR with "no such file".
	 */
	public static CommandChunk[] parseChunks(BufferedReader reader, boolean includeNonChunks)
			throws ScmCommunicationException, IOException {
		List<CommandChunk> chunks = new ArrayList<CommandChunk>();

		String line;
		while ((line = reader.readLine()) != null) {

			if (line.startsWith("info: ")) {
				chunks.add(new CommandChunk(TYPE_INFO, line.substring(6)));
			} else if (line.startsWith("info1: ")) {
				chunks.add(new CommandChunk(TYPE_INFO, line.substring(7)));
			} else if (line.startsWith("info2: ")) {
				chunks.add(new CommandChunk(TYPE_INFO, line.substring(7)));
			} else if (line.startsWith("error: ")) {
				chunks.add(new CommandChunk(TYPE_ERROR, line.substring(7)));
			} else if (line.startsWith("text: ")) {
				chunks.add(new CommandChunk(TYPE_TEXT, line.substring(6)));
			} else if (line.startsWith("Character set must be one of:")) {
				chunks.add(new CommandChunk(TYPE_ERROR, "Invalid character set"));
			} else if (line.startsWith("exit: ")) {
				// Exit-status lines produce no chunk at all.
				continue;
			} else {
				// When the flag is true, the whole untagged line becomes an info chunk. Otherwise
				// only its first 200 characters are logged at debug level.
				if (includeNonChunks)
					chunks.add(new CommandChunk(TYPE_INFO, line));
				else
					ScmUtils.getLog().debug("Unrecognized Perforce server chunk: " + Strings.getLimitedLengthString(line, 200));
			}
		}

		return chunks.toArray(new CommandChunk[chunks.size()]);
	}

	public static CommandChunk[] parseChunks(String input, boolean includeNonChunks) throws ScmCommunicationException {
		try {
			return parseChunks(new BufferedReader(new StringReader(input)), includeNonChunks);
		} catch (IOException e) {
			// An IOException from the reader is rewrapped as the SCM exception the method
			// declares.
			throw new ScmCommunicationException("Shouldn't get here: IOException on string: " + e.getMessage(), e);
		}
	}

	public static CommandChunk[] parseChunks(String[] lines, boolean includeNonChunks) throws ScmCommunicationException {
		// Sizes the buffer at an estimated 30 characters per line so that appending rarely has to
		// grow it.
		StringBuilder buffer = new StringBuilder(lines.length * 30);
		for (int i = 0; i < lines.length; i++) {
			buffer.append(lines[i]);
			buffer.append('\n');
			// Clears each entry of the caller's array after copying it, so the array holds only
			// nulls afterwards.
			lines[i] = null;
		}

		try {
			return parseChunks(new BufferedReader(new StringBuilderReader(buffer)), includeNonChunks);
		} catch (IOException e) {
			throw new ScmCommunicationException("Shouldn't get here: IOException on string: " + e.getMessage(), e);
		}
	}

	/**
	 * The varargs form always discards untagged lines.
	 */
	public static CommandChunk[] parseChunks(String... lines) throws ScmCommunicationException {
		return parseChunks(lines, false);
	}
}

package com.welvitro.diffs;

import com.welvitro.streams.BufferedTypedInputStream;
import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses diffs in unified format: per file a "--- old" and a "+++ new" line, then hunks that
 * start with "@@ -l,s +l,s @@" and hold lines marked ' ', '-' or '+'. Other lines between files
 * are headers; subclasses read what they need from them and name the files.
 */
public abstract class AbstractUnifiedDiffParser implements IMultiFileDiffChunkReader {
	/** How many lines isMyFormat looks at. */
	protected static final int PEEK_LINES = 50;

	private static final Pattern HUNK = Pattern.compile("^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@.*");

	private final BufferedTypedInputStream<String> lines;
	private final LinkedList<DiffChunk> pending = new LinkedList<DiffChunk>();
	private String prevFileName;
	private String nextFileName;
	private String prevFileDesc;
	private String nextFileDesc;

	protected AbstractUnifiedDiffParser(ITypedInputStream<String> lines) {
		this.lines = BufferedTypedInputStream.createBuffered(lines);
	}

	@Override
	public DiffChunk read() throws IOException {
		while (pending.isEmpty()) {
			if (!readNextHunk()) {
				return null;
			}
		}
		return pending.removeFirst();
	}

	@Override
	public void close() throws IOException {
		lines.close();
	}

	/**
	 * A header line outside the hunks, before the "---" line of a file.
	 */
	protected void headerLine(String line) {
	}

	/**
	 * The file name of a "---" or "+++" line, without its marker, before the first tab.
	 */
	protected String fileName(String name) {
		return name.trim();
	}

	/**
	 * The description of a side, from the text after the tab of its "---" or "+++" line (null
	 * when there is none).
	 */
	protected String fileDesc(String afterTab) {
		return afterTab == null ? null : afterTab.trim();
	}

	/**
	 * The description of a side that the headers gave; null to use {@link #fileDesc(String)}.
	 */
	protected String headerDesc(boolean prevSide) {
		return null;
	}

	/**
	 * Whether a "--- " and a "+++ " line follow each other among the first lines of the buffer.
	 */
	protected static boolean hasUnifiedFileHeader(BufferedTypedInputStream<String> lines) throws IOException {
		for (int k = 1; k < PEEK_LINES; k++) {
			String line = lines.peek(k);
			if (line == null) {
				return false;
			}
			if (line.startsWith("--- ")) {
				String next = lines.peek(k + 1);
				return next != null && next.startsWith("+++ ");
			}
		}
		return false;
	}

	/**
	 * Whether a line among the first lines of the buffer starts with the prefix.
	 */
	protected static boolean hasLineStartingWith(BufferedTypedInputStream<String> lines, String prefix) throws IOException {
		for (int k = 1; k < PEEK_LINES; k++) {
			String line = lines.peek(k);
			if (line == null) {
				return false;
			}
			if (line.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	private boolean readNextHunk() throws IOException {
		String line;
		while ((line = lines.read()) != null) {
			Matcher hunk = HUNK.matcher(line);
			if (line.startsWith("--- ")) {
				String next = lines.peek();
				if (next != null && next.startsWith("+++ ")) {
					lines.read();
					setFiles(line.substring(4), next.substring(4));
					continue;
				}
				headerLine(line);
			} else if (hunk.matches()) {
				if (nextFileName == null && prevFileName == null) {
					throw new DiffParsingException("Hunk without file names: " + line);
				}
				readHunk(hunk);
				return true;
			} else {
				headerLine(line);
			}
		}
		return false;
	}

	/**
	 * Names the files of the hunks that follow.
	 */
	protected void setFiles(String prevName, String nextName, String prevDesc, String nextDesc) {
		prevFileName = prevName;
		nextFileName = nextName;
		prevFileDesc = prevDesc;
		nextFileDesc = nextDesc;
	}

	private void setFiles(String prev, String next) {
		String[] prevParts = splitAtTab(prev);
		String[] nextParts = splitAtTab(next);
		prevFileName = fileName(prevParts[0]);
		nextFileName = fileName(nextParts[0]);
		prevFileDesc = headerDesc(true) != null ? headerDesc(true) : fileDesc(prevParts[1]);
		nextFileDesc = headerDesc(false) != null ? headerDesc(false) : fileDesc(nextParts[1]);
	}

	private static String[] splitAtTab(String text) {
		int tab = text.indexOf('\t');
		return tab < 0 ? new String[] { text, null } : new String[] { text.substring(0, tab), text.substring(tab + 1) };
	}

	/**
	 * Reads the lines of one hunk into chunks: runs of context lines, and runs of removed and
	 * added lines (removed lines directly followed by added ones form one replacement).
	 */
	private void readHunk(Matcher hunk) throws IOException {
		int prevStart = Integer.parseInt(hunk.group(1));
		int prevCount = hunk.group(2) == null ? 1 : Integer.parseInt(hunk.group(2));
		int nextStart = Integer.parseInt(hunk.group(3));
		int nextCount = hunk.group(4) == null ? 1 : Integer.parseInt(hunk.group(4));
		// Lines count from 1 in the hunk header; an empty side names the line before it.
		int prevLine = prevCount == 0 ? prevStart : prevStart - 1;
		int nextLine = nextCount == 0 ? nextStart : nextStart - 1;
		int prevLeft = prevCount;
		int nextLeft = nextCount;

		List<String> context = new ArrayList<String>();
		List<String> removed = new ArrayList<String>();
		List<String> added = new ArrayList<String>();
		List<String> last = null;
		while (prevLeft > 0 || nextLeft > 0 || isNoNewlineMarker(lines.peek())) {
			String line = lines.read();
			if (line == null) {
				throw new DiffParsingException("Diff ends inside a hunk of " + nextFileName);
			}
			if (isNoNewlineMarker(line)) {
				if (last != null && !last.isEmpty()) {
					String text = last.get(last.size() - 1);
					last.set(last.size() - 1, text.substring(0, text.length() - 1));
				}
				continue;
			}
			char marker = line.length() == 0 ? ' ' : line.charAt(0);
			String text = (line.length() == 0 ? "" : line.substring(1)) + "\n";
			if (marker == ' ' && prevLeft > 0 && nextLeft > 0) {
				if (!removed.isEmpty() || !added.isEmpty()) {
					prevLine += addChange(prevLine, nextLine, removed, added);
					nextLine += added.size();
					removed = new ArrayList<String>();
					added = new ArrayList<String>();
				}
				context.add(text);
				last = context;
				prevLeft--;
				nextLeft--;
			} else if ((marker == '-' && prevLeft > 0) || (marker == '+' && nextLeft > 0)) {
				if (!context.isEmpty()) {
					addContext(prevLine, nextLine, context);
					prevLine += context.size();
					nextLine += context.size();
					context = new ArrayList<String>();
				}
				if (marker == '-') {
					if (!added.isEmpty()) {
						prevLine += addChange(prevLine, nextLine, removed, added);
						nextLine += added.size();
						removed = new ArrayList<String>();
						added = new ArrayList<String>();
					}
					removed.add(text);
					last = removed;
					prevLeft--;
				} else {
					added.add(text);
					last = added;
					nextLeft--;
				}
			} else {
				throw new DiffParsingException("Unexpected line in a hunk of " + nextFileName + ": " + line);
			}
		}
		if (!context.isEmpty()) {
			addContext(prevLine, nextLine, context);
		}
		if (!removed.isEmpty() || !added.isEmpty()) {
			addChange(prevLine, nextLine, removed, added);
		}
	}

	private static boolean isNoNewlineMarker(String line) {
		return line != null && line.startsWith("\\ ");
	}

	private void addContext(int prevLine, int nextLine, List<String> context) {
		DiffChunk chunk = newChunk(prevLine, nextLine);
		chunk.prevLines = context.toArray(new String[context.size()]);
		chunk.nextLines = chunk.prevLines;
		pending.add(chunk);
	}

	private int addChange(int prevLine, int nextLine, List<String> removed, List<String> added) {
		DiffChunk chunk = newChunk(prevLine, nextLine);
		chunk.prevLines = removed.isEmpty() ? null : removed.toArray(new String[removed.size()]);
		chunk.nextLines = added.isEmpty() ? null : added.toArray(new String[added.size()]);
		pending.add(chunk);
		return removed.size();
	}

	private DiffChunk newChunk(int prevLine, int nextLine) {
		DiffChunk chunk = new DiffChunk();
		chunk.prevFileName = prevFileName;
		chunk.nextFileName = nextFileName;
		chunk.prevFileDesc = prevFileDesc;
		chunk.nextFileDesc = nextFileDesc;
		chunk.prevStartLine = prevLine;
		chunk.nextStartLine = nextLine;
		return chunk;
	}
}

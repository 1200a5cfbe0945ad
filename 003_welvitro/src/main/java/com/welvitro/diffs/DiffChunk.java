package com.welvitro.diffs;

/**
 * A run of lines of one file in a diff: unchanged lines (prevLines and nextLines are the same
 * array), inserted lines (no prevLines), deleted lines (no nextLines) or lines replaced by others.
 * Lines keep their line endings. Start lines count from 0.
 */
public class DiffChunk {
	public String prevFileName;
	public String nextFileName;
	/** What the diff says about each side, such as a revision; may be null. */
	public String prevFileDesc;
	public String nextFileDesc;
	public int prevStartLine;
	public int nextStartLine;
	public String[] prevLines;
	public String[] nextLines;

	public boolean isInsertion() {
		return prevLines == null && nextLines != null;
	}

	public boolean isDeletion() {
		return nextLines == null && prevLines != null;
	}

	public boolean isModification() {
		return prevLines != null && nextLines != null && prevLines != nextLines;
	}

	/**
	 * Unchanged lines, shown as context.
	 */
	public boolean isCopy() {
		return prevLines != null && prevLines == nextLines;
	}

	/**
	 * True when the other chunk belongs to the same file.
	 */
	public boolean isSameFile(DiffChunk other) {
		return java.util.Objects.equals(prevFileName, other.prevFileName)
				&& java.util.Objects.equals(nextFileName, other.nextFileName);
	}

	@Override
	public String toString() {
		return prevFileName + "@" + prevStartLine + ":" + (prevLines == null ? 0 : prevLines.length) + " -> " + nextFileName
				+ "@" + nextStartLine + ":" + (nextLines == null ? 0 : nextLines.length);
	}
}

package com.welvitro.diffs;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.MyersDiff;
import org.eclipse.jgit.diff.Sequence;
import org.eclipse.jgit.diff.SequenceComparator;

/**
 * Line (or element) differences between two sequences, and what is done with them.
 */
public final class DiffUtils {
	public static final Diff[] NO_DIFFS = new Diff[0];

	private DiffUtils() {
	}

	/**
	 * The hunks that turn prev into curr, ordered by position. Elements are compared with equals().
	 */
	public static Diff[] computeDifferences(Object[] prev, Object[] curr) {
		return computeDifferences(Arrays.asList(prev), Arrays.asList(curr));
	}

	public static <T> Diff[] computeDifferences(List<T> prev, List<T> curr) {
		return computeDifferences(MyersDiff.INSTANCE, prev, curr);
	}

	/**
	 * The hunks that the given algorithm finds.
	 */
	static <T> Diff[] computeDifferences(DiffAlgorithm algorithm, List<T> prev, List<T> curr) {
		EditList edits = algorithm.diff(LIST_COMPARATOR, new ListSequence(prev), new ListSequence(curr));
		Diff[] diffs = new Diff[edits.size()];
		for (int k = 0; k < diffs.length; k++) {
			Edit edit = edits.get(k);
			diffs[k] = new Diff(edit.getBeginA(), edit.getLengthA(), edit.getBeginB(), edit.getLengthB());
		}
		return diffs;
	}

	public static int[] createLineNumberMapping(Diff[] diffs, int[] prevLineNumbers) {
		int[] results = new int[prevLineNumbers.length];
		for (int k = 0; k < results.length; k++) {
			results[k] = createLineNumberMapping(diffs, prevLineNumbers[k]);
		}
		return results;
	}

	/**
	 * Maps a 0-based prev line to its curr line. Diffs must be ordered by prevStartIdx. A line
	 * inside a replaced block past the end of the replacement maps to the first curr line after it.
	 */
	public static int createLineNumberMapping(Diff[] diffs, int prevLineNumber) {
		int lineNumberOffset = 0;
		if (diffs != null) {
			for (Diff diff : diffs) {
				if (diff.prevStartIdx > prevLineNumber) {
					break;
				}
				int additionalLines = prevLineNumber - diff.prevStartIdx;
				if (additionalLines >= diff.prevCount) {
					lineNumberOffset += diff.currCount - diff.prevCount;
				} else {
					if (additionalLines >= diff.currCount) {
						lineNumberOffset -= additionalLines - diff.currCount;
					}
					break;
				}
			}
		}
		return prevLineNumber + lineNumberOffset;
	}

	/**
	 * Writes the diffs in unified format, with the given number of context lines around each
	 * change. The lines keep their own line endings; a last line without one is marked as such.
	 */
	public static void writeUnifiedDiff(Writer out, Diff[] diffs, String prevName, String currName,
			String[] prevLines, String[] currLines, int context) throws IOException {
		if (diffs.length == 0) {
			return;
		}
		out.write("--- " + prevName + "\n");
		out.write("+++ " + currName + "\n");
		int first = 0;
		while (first < diffs.length) {
			// Diffs whose context would touch or overlap go into one hunk.
			int last = first;
			while (last + 1 < diffs.length
					&& diffs[last + 1].prevStartIdx - (diffs[last].prevStartIdx + diffs[last].prevCount) <= 2 * context) {
				last++;
			}
			int prevStart = Math.max(0, diffs[first].prevStartIdx - context);
			int currStart = Math.max(0, diffs[first].currStartIdx - context);
			int prevEnd = Math.min(prevLines.length, diffs[last].prevStartIdx + diffs[last].prevCount + context);
			int currEnd = Math.min(currLines.length, diffs[last].currStartIdx + diffs[last].currCount + context);
			out.write("@@ -" + range(prevStart, prevEnd - prevStart) + " +" + range(currStart, currEnd - currStart) + " @@\n");
			int p = prevStart;
			for (int d = first; d <= last; d++) {
				Diff diff = diffs[d];
				for (; p < diff.prevStartIdx; p++) {
					writeLine(out, ' ', prevLines[p]);
				}
				for (int k = 0; k < diff.prevCount; k++) {
					writeLine(out, '-', prevLines[p++]);
				}
				for (int k = 0; k < diff.currCount; k++) {
					writeLine(out, '+', currLines[diff.currStartIdx + k]);
				}
			}
			for (; p < prevEnd; p++) {
				writeLine(out, ' ', prevLines[p]);
			}
			first = last + 1;
		}
	}

	private static String range(int start, int count) {
		// Unified diffs number lines from 1; an empty range names the line before it.
		return (count == 0 ? start : start + 1) + "," + count;
	}

	private static void writeLine(Writer out, char prefix, String line) throws IOException {
		out.write(prefix);
		out.write(line);
		if (!line.endsWith("\n") && !line.endsWith("\r")) {
			out.write("\n\\ No newline at end of file\n");
		}
	}

	private static final class ListSequence extends Sequence {
		final List<?> items;

		ListSequence(List<?> items) {
			this.items = items;
		}

		@Override
		public int size() {
			return items.size();
		}
	}

	private static final SequenceComparator<ListSequence> LIST_COMPARATOR = new SequenceComparator<ListSequence>() {
		@Override
		public boolean equals(ListSequence a, int ai, ListSequence b, int bi) {
			return java.util.Objects.equals(a.items.get(ai), b.items.get(bi));
		}

		@Override
		public int hash(ListSequence seq, int ptr) {
			return java.util.Objects.hashCode(seq.items.get(ptr));
		}
	};
}

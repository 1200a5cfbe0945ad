package com.welvitro.diffs;

import java.util.Arrays;
import java.util.List;

/**
 * Compares two changes of a file, each from its own old to its own new content, such as the
 * change that was reviewed and the change that was submitted. They agree when they make the same
 * edits: the same lines removed and added, in the same order, wherever in the file they fall.
 * Lines are compared as given; the raw lines, index-aligned with them, are what a conflict report
 * shows.
 */
public class Merger<T> {
	private final IDifferencer<T> differencer;
	private final T[] aOld;
	private final T[] aNew;
	private final T[] bOld;
	private final T[] bNew;
	private final String[] rawAOld;
	private final String[] rawANew;
	private final String[] rawBOld;
	private final String[] rawBNew;

	public Merger(IDifferencer<T> differencer, T[] aOld, T[] aNew, T[] bOld, T[] bNew, String[] rawAOld,
			String[] rawANew, String[] rawBOld, String[] rawBNew) {
		this.differencer = differencer;
		this.aOld = aOld;
		this.aNew = aNew;
		this.bOld = bOld;
		this.bNew = bNew;
		this.rawAOld = rawAOld;
		this.rawANew = rawANew;
		this.rawBOld = rawBOld;
		this.rawBNew = rawBNew;
	}

	/**
	 * Null when both changes make the same edits, else a description of the first edit in which
	 * they differ.
	 */
	public String detectConflicts() {
		Diff[] aDiffs = differencer.computeDifferences(Arrays.asList(aOld), Arrays.asList(aNew));
		Diff[] bDiffs = differencer.computeDifferences(Arrays.asList(bOld), Arrays.asList(bNew));
		for (int k = 0; k < Math.max(aDiffs.length, bDiffs.length); k++) {
			if (k >= aDiffs.length) {
				return "Change not in the first set: " + describe(bDiffs[k], rawBOld, rawBNew);
			}
			if (k >= bDiffs.length) {
				return "Change not in the second set: " + describe(aDiffs[k], rawAOld, rawANew);
			}
			Diff a = aDiffs[k];
			Diff b = bDiffs[k];
			if (!slice(aOld, a.prevStartIdx, a.prevCount).equals(slice(bOld, b.prevStartIdx, b.prevCount))
					|| !slice(aNew, a.currStartIdx, a.currCount).equals(slice(bNew, b.currStartIdx, b.currCount))) {
				return "Changes differ: " + describe(a, rawAOld, rawANew) + " versus " + describe(b, rawBOld, rawBNew);
			}
		}
		return null;
	}

	private static <X> List<X> slice(X[] items, int start, int count) {
		return Arrays.asList(items).subList(start, start + count);
	}

	private static String describe(Diff diff, String[] rawOld, String[] rawNew) {
		StringBuilder result = new StringBuilder("old line " + (diff.prevStartIdx + 1) + ", new line " + (diff.currStartIdx + 1) + ":");
		for (String line : slice(rawOld, diff.prevStartIdx, diff.prevCount)) {
			result.append("\n- ").append(line);
		}
		for (String line : slice(rawNew, diff.currStartIdx, diff.currCount)) {
			result.append("\n+ ").append(line);
		}
		return result.toString();
	}
}

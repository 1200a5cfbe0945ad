package com.welvitro.diffs;

import java.util.List;

import org.eclipse.jgit.diff.HistogramDiff;

/**
 * A diff that aligns on lines that occur once on each side first (patience diff, in the
 * histogram form that jgit implements), which keeps moved blocks and braces from being matched
 * by chance.
 */
public class PatienceDifferencer<T> implements IDifferencer<T> {
	@Override
	public Diff[] computeDifferences(List<T> listA, List<T> listB) {
		return DiffUtils.computeDifferences(new HistogramDiff(), listA, listB);
	}
}

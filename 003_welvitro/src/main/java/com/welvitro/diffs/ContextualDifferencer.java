package com.welvitro.diffs;

import java.util.List;

/**
 * A minimal diff of two sequences, elements compared with equals(), as {@link DiffUtils} finds it.
 */
public class ContextualDifferencer<T> implements IDifferencer<T> {
	@Override
	public Diff[] computeDifferences(List<T> listA, List<T> listB) {
		return DiffUtils.computeDifferences(listA, listB);
	}
}

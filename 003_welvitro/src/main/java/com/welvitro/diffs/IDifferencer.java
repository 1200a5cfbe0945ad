package com.welvitro.diffs;

import java.util.List;

/**
 * Finds the hunks that turn one sequence into another.
 */
public interface IDifferencer<T> {
	Diff[] computeDifferences(List<T> listA, List<T> listB);
}

/*
 * Selects value ranges from a list already sorted by the given comparator, returning views backed
 * by that list. Each range method finds its bounds with findFirst, so a lower bound keeps elements
 * equal to it and an upper bound excludes them.
 */
package com.welvitro.collections;

import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.List;

public enum SortedLists {
	;

	public static <T extends Comparable<T>> List<T> subList(List<T> sortedList, T fromValue, T toValue) {
		return subList(sortedList, fromValue, toValue, Ordering.natural());
	}

	public static <T> List<T> subList(List<T> sortedList, T fromValue, T toValue, Comparator<T> comparator) {
		// find insertion points
		Ordering<T> ordering = Ordering.from(comparator);
		int fromIndex = findFirst(sortedList, fromValue, ordering);
		int toIndex = findFirst(sortedList, toValue, ordering);

		// Holds elements from fromValue inclusive up to toValue exclusive; a toValue ordered
		// before fromValue makes fromIndex exceed toIndex, which subList rejects.
		return sortedList.subList(fromIndex, toIndex);
	}

	public static <T extends Comparable<T>> List<T> subListGreaterThan(List<T> sortedList, T fromValue) {
		return subListGreaterThan(sortedList, fromValue, Ordering.natural());
	}

	public static <T> List<T> subListGreaterThan(List<T> sortedList, T fromValue, Comparator<T> comparator) {
		// find insertion point
		Ordering<T> ordering = Ordering.from(comparator);
		int fromIndex = findFirst(sortedList, fromValue, ordering);

		return sortedList.subList(fromIndex, sortedList.size());
	}

	public static <T extends Comparable<T>> List<T> subListLessThan(List<T> sortedList, T toValue) {
		return subListLessThan(sortedList, toValue, Ordering.natural());
	}

	public static <T> List<T> subListLessThan(List<T> sortedList, T toValue, Comparator<T> comparator) {
		// find insertion point
		Ordering<T> ordering = Ordering.from(comparator);
		int toIndex = findFirst(sortedList, toValue, ordering);

		return sortedList.subList(0, toIndex);
	}

	/**
	 * Returns the index of the first element not less than value, e.g. 1 for value 3 in [1,3,3,5]
	 * and 3 for value 4.
	 */
	private static <T> int findFirst(List<T> sortedList, T value, Comparator<T> comparator) {
		int index = Ordering.from(comparator).binarySearch(sortedList, value);
		if (index < 0)  /* at insertion point */ {
			index = -(index+1);
		} else {
			/* step back to the first of the equal elements */
			while (index > 0 && comparator.compare(sortedList.get(index-1), value) == 0) {
				// Needed because binarySearch may land on any one of several equal elements.
				index--;
			}
		}
		return index;
	}
}

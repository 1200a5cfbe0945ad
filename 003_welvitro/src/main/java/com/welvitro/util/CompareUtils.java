package com.welvitro.util;

import java.util.Date;

/**
 * Comparisons for compareTo and comparators; null sorts before any value.
 */
public final class CompareUtils {
	private CompareUtils() {
	}

	public static int compare(int a, int b) {
		return a < b ? -1 : (a == b ? 0 : 1);
	}

	public static int compare(long a, long b) {
		return a < b ? -1 : (a == b ? 0 : 1);
	}

	public static int compareLongs(Long a, Long b) {
		return compareObjects(a, b);
	}

	/**
	 * Compares two numbers by value; a null stands for nullValue.
	 */
	public static int compareNumbers(Number a, Number b, Number nullValue) {
		Number x = a != null ? a : nullValue;
		Number y = b != null ? b : nullValue;
		if (x == null || y == null) {
			return x == y ? 0 : (x == null ? -1 : 1);
		}
		return Double.compare(x.doubleValue(), y.doubleValue());
	}

	public static int compareDates(Date a, Date b) {
		return compareObjects(a, b);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static int compareObjects(Comparable a, Comparable b) {
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		return a.compareTo(b);
	}

	/**
	 * The result of a comparison the other way round.
	 */
	public static int getConverse(int cmp) {
		return cmp > 0 ? -1 : (cmp < 0 ? 1 : 0);
	}

	/**
	 * The earlier of two dates; a null date is ignored.
	 */
	public static Date getEarlierDate(Date a, Date b) {
		if (a == null || b == null) {
			return a == null ? b : a;
		}
		return a.before(b) ? a : b;
	}

	/**
	 * The later of two dates; a null date is ignored.
	 */
	public static Date getLaterDate(Date a, Date b) {
		if (a == null || b == null) {
			return a == null ? b : a;
		}
		return a.after(b) ? a : b;
	}
}

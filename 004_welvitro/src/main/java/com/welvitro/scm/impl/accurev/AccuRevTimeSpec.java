package com.welvitro.scm.impl.accurev;

import com.welvitro.util.UtcDateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents a time spec for the AccuRev command line tools, either a date, a transaction ID, or one of the keywords now, highest.
 * Use call {@link #equals(Object)} to compare time specs.
 */
public final class AccuRevTimeSpec {

	/**
	 * The shared SimpleDateFormat is not thread-safe, so it is locked while formatting. The result
	 * is seconds-precision UTC.
	 */
	public static AccuRevTimeSpec createFromTimestamp(Date dateTime) {
		synchronized (DATE_FORMAT) {
			// formats the Date UTC
			return new AccuRevTimeSpec(UtcDateUtils.getUTCString(dateTime, DATE_FORMAT));
		}
	}

	public static AccuRevTimeSpec createFromTransactionId(String transactionId) {
		return new AccuRevTimeSpec(transactionId);
	}

	public static AccuRevTimeSpec createFromTransactionId(int transactionId) {
		return createFromTransactionId(String.valueOf(transactionId));
	}

	public static AccuRevTimeSpec getRightNow() {
		return NOW;
	}

	public static AccuRevTimeSpec getHighestTransactionId() {
		return HIGHEST;
	}

	/**
	 * spec must not be null, because equals and hashCode dereference it.
	 */
	private AccuRevTimeSpec(String spec) {
		this.spec = spec;
	}

	@Override
	public String toString() {
		return spec;
	}

	@Override
	public boolean equals(Object x) {
		// Equality goes by spec text, so createFromTransactionId(5) equals
		// createFromTransactionId("5"). Dates that differ only in milliseconds are also equal.
		return (x instanceof AccuRevTimeSpec && ((AccuRevTimeSpec)x).spec.equals(this.spec));
	}

	@Override
	public int hashCode() {
		return spec.hashCode();
	}
	private final String spec;

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private static final AccuRevTimeSpec NOW = new AccuRevTimeSpec("now");
	private static final AccuRevTimeSpec HIGHEST = new AccuRevTimeSpec("highest");
}

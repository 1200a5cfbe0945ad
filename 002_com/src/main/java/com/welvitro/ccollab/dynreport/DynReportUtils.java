package com.welvitro.ccollab.dynreport;

import java.util.List;
import java.util.TimeZone;

/**
 * Helpers of the dynamic reports.
 */
public final class DynReportUtils {

	/** The time zone the dates of a report are shown in: the server's. */
	public static final TimeZone REPORTING_TIMEZONE = TimeZone.getDefault();

	private DynReportUtils() {
	}

	/**
	 * @return the column with the token, or null if there is none
	 */
	public static IDbColumn getColumnByToken(List<IDbColumn> columns, String token) {
		if (token == null)
			return null;
		for (IDbColumn column : columns) {
			if (token.equals(column.getToken()))
				return column;
		}
		return null;
	}
}

package com.welvitro.scm.impl.perforce;

import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Records of "p4 opened": one opened file each.
 */
class PerforceCommandOpened {

	private PerforceCommandOpened() {
	}

	/**
	 * One record of tagged "opened" output (keys depotFile, action, change, haveRev). The change is
	 * null for the default changelist.
	 */
	static IOpened parseRecord(final Map<String, Object> record) {
		final String depotPath = stringOf(record.get("depotFile"));
		final String action = stringOf(record.get("action"));
		final String change = stringOf(record.get("change"));
		final String haveRev = stringOf(record.get("haveRev"));
		return new IOpened() {
			public String getDepotPath() {
				return depotPath;
			}

			public String getAction() {
				return action;
			}

			public Integer getChange() {
				return NumberUtils.isDigits(change) ? Integer.valueOf(change) : null;
			}

			public Integer getHaveRev() {
				return NumberUtils.isDigits(haveRev) ? Integer.valueOf(haveRev) : null;
			}
		};
	}

	private static String stringOf(final Object value) {
		return value == null ? null : value.toString();
	}
}

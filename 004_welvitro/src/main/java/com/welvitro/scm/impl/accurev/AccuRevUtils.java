/*
 * Static helpers for AccuRev conventions. They convert seconds strings to Dates, convert between
 * local files and depot paths that start with "/./", change slashes to the platform separator, and
 * choose the earliest non-virtual transaction from a list.
 */
package com.welvitro.scm.impl.accurev;

import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

final class AccuRevUtils {
	public static final String ACCUREV_DEPOT_ROOT_PATH = "/./";


	public static Date getDateFromSeconds(String secs) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Multiplying by 1000L keeps the product a long; an int product would overflow for any
		// time after early 1970. The fallback 0 gives the epoch.
		c.setTimeInMillis(NumberUtils.parseInteger(secs, 0) * 1000L);
		return c.getTime();
	}

	public static String getDepotPathFromLocalFile(String topDir, String file) {
		topDir = PathUtils.normalize(topDir, false);
		file = PathUtils.normalize(file, false);
		String pathRelativeToTop = PathUtils.getRelativePath(topDir, file, false);

		// For example, a path of "src/a.c" relative to topDir becomes "/./src/a.c".
		return ACCUREV_DEPOT_ROOT_PATH + pathRelativeToTop; // AccuRev depot paths start with "/./"
	}

	public static String getLocalFileFromDepotPath(String topDir, String file) {
		topDir = PathUtils.normalize(topDir, false);
		file = PathUtils.normalize(file, false);
		// The prefix is removed only if present, so a path without it is joined to topDir as-is.
		if (file.startsWith(ACCUREV_DEPOT_ROOT_PATH))
			file = file.substring(ACCUREV_DEPOT_ROOT_PATH.length());

		return PathUtils.joinPaths(topDir, file, '/');
	}

	public static String getDepotPathForCommandLineArgument(String depotPath) {
		char correctSlash = File.separatorChar;
		// On Windows, "/./src/a.c" becomes "\.\src\a.c"; on '/'-separator systems, backslashes
		// become slashes.
		char incorrectSlash = (correctSlash == '/' ? '\\' : '/');
		// Use the platform's separator throughout the path.
		return StringUtils.replaceChars(depotPath, incorrectSlash, correctSlash);
	}

	public static String getElementFileNameFromDepotPath(String depotPath) {
		depotPath = getDepotPathForCommandLineArgument(depotPath);
		int lastSeparator = depotPath.lastIndexOf(File.separatorChar);
		// When there is no separator, lastIndexOf returns -1 and the whole path is returned.
		return depotPath.substring(lastSeparator + 1);
	}

	public static AccuRevTransactionInfo getEarliestNonVirtualTransaction(List<AccuRevTransactionInfo> transactions) {
		AccuRevTransactionInfo winner = null;

		for (AccuRevTransactionInfo t : transactions) {
			// Promotions and purges are skipped, so an empty list or a list of only virtual
			// transactions returns null.
			if (!AccuRevTransactionType.isVirtual(t.getTransactionType())) {
				if (winner == null) {
					winner = t;
				} else {
					int tId = NumberUtils.parseInteger(t.getAtomicTransactionId(), -1);
					int winnerId = NumberUtils.parseInteger(winner.getAtomicTransactionId(), -1);

					// The strict comparison means that, among equal ids, the first one in the list
					// wins.
					if (tId < winnerId)
						winner = t;
				}
			}
		}
		return winner;
	}

}

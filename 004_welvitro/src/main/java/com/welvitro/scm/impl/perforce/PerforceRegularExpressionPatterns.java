/*
 * Regex patterns for the header lines of p4 diff output, each framed by three or four '=' signs.
 */
package com.welvitro.scm.impl.perforce;

import java.util.regex.Pattern;

/**
 * Shared regular expression patterns for parsing p4 output.
 */
abstract class PerforceRegularExpressionPatterns {

	static final Pattern REVISION_ADD_PATTERN = Pattern.compile("={3,4}\\s*<\\s*none\\s*>\\s*- (.*) ={3,4}.*");
	static final Pattern REVISION_DELETE_PATTERN = Pattern.compile("={3,4} (.*) -\\s*<\\s*none\\s*>\\s*={3,4}.*");
	/**
	 * Matches a changed file; groups 1 and 2 are the two "path#rev" values, and each file-type
	 * suffix in parentheses is skipped.
	 */
	static final Pattern REVISION_CHANGE_PATTERN =
			Pattern.compile("={3,4} (.*#\\d+) \\([^\\)]+\\) - (.*#\\d+) \\([^\\)]+\\) ={3,4} content");
}

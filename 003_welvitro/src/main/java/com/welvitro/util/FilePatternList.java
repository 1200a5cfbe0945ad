package com.welvitro.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

/**
 * A comma-separated list of file name patterns, such as "*.pdf, *.doc?". '*' stands for any
 * characters and '?' for one. Matching ignores case; a pattern without a path separator is
 * matched against the file name, one with a separator against the whole path.
 */
public final class FilePatternList {
	private final List<String> patterns;

	private FilePatternList(List<String> patterns) {
		this.patterns = patterns;
	}

	public static FilePatternList fromString(String list) {
		List<String> patterns = new ArrayList<String>();
		if (list != null) {
			for (String pattern : list.split(",")) {
				if (pattern.trim().length() > 0) {
					patterns.add(pattern.trim().replace('\\', '/'));
				}
			}
		}
		return new FilePatternList(patterns);
	}

	public boolean matches(String path) {
		if (path == null) {
			return false;
		}
		String fullPath = path.replace('\\', '/');
		String name = PathUtils.getFileName(fullPath);
		for (String pattern : patterns) {
			String target = pattern.indexOf('/') >= 0 ? fullPath : name;
			if (FilenameUtils.wildcardMatch(target, pattern, IOCase.INSENSITIVE)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null when the list is valid, else what is wrong with it.
	 */
	public static String validateList(String list) {
		if (list == null) {
			return null;
		}
		for (String pattern : list.split(",")) {
			String p = pattern.trim();
			if (p.length() == 0 && list.trim().length() > 0) {
				return "Empty pattern in list: '" + list + "'";
			}
			if (p.indexOf('"') >= 0 || p.indexOf('<') >= 0 || p.indexOf('>') >= 0 || p.indexOf('|') >= 0) {
				return "Invalid character in pattern '" + p + "'";
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (String pattern : patterns) {
			result.append(result.length() > 0 ? ", " : "").append(pattern);
		}
		return result.toString();
	}
}

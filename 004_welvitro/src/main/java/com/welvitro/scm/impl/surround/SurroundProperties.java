package com.welvitro.scm.impl.surround;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The properties of a file as "sscm property" prints them in "Key: value" lines.
 */
public class SurroundProperties {
	final String fileNameWithPath;
	final String latestVersion;
	final boolean isCheckedOut;
	final String checkoutVersion;
	private final String localPath;

	SurroundProperties(String fileNameWithPath, String localPath, String latestVersion, boolean isCheckedOut, String checkoutVersion) {
		this.fileNameWithPath = fileNameWithPath;
		this.localPath = localPath;
		this.latestVersion = latestVersion;
		this.isCheckedOut = isCheckedOut;
		this.checkoutVersion = checkoutVersion;
	}

	/**
	 * The repository path is the repository joined with the file name; the file is checked out
	 * when a "checked out" key says "yes" or names who has it.
	 */
	static SurroundProperties parse(String[] output, String defaultLocalPath) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String line : output) {
			if (line.contains(":")) {
				values.put(StringUtils.substringBefore(line, ":").trim().toLowerCase(), StringUtils.substringAfter(line, ":").trim());
			}
		}
		String name = find(values, "name");
		String repository = StringUtils.strip(StringUtils.defaultString(find(values, "repository")), "/");
		String checkedOut = find(values, "checked out");
		boolean isCheckedOut = StringUtils.isNotBlank(checkedOut) && !"no".equalsIgnoreCase(checkedOut);
		String local = find(values, "local");
		return new SurroundProperties(repository.length() == 0 ? name : repository + "/" + name, StringUtils.isBlank(local) ? defaultLocalPath : local,
				find(values, "latest version"), isCheckedOut, isCheckedOut ? findExcluding(values, "version", "latest") : null);
	}

	/** The value of the first key that contains the word. */
	private static String find(Map<String, String> values, String word) {
		return findExcluding(values, word, null);
	}

	/** The value of the first key that contains the word but not the excluded word, if one is given. */
	private static String findExcluding(Map<String, String> values, String word, String excluded) {
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (entry.getKey().contains(word) && (excluded == null || !entry.getKey().contains(excluded))) {
				return entry.getValue();
			}
		}
		return null;
	}

	public String getLocalPath() {
		return localPath;
	}
}

package com.welvitro.ccollab.client.commands;

/**
 * An "enum" of the different possible archive options.
 */
enum ArchiveOption {
	/**
	 * Each value is the command-line spelling. toString returns it, so constants can be
	 * concatenated into help text and compared with --zip-option.
	 */
	ONLY_REPORT("onlyreport"),
	ALL("all"),
	LATEST_VERSIONS("latestversions");

	/**
	 * Construct a new enum with a string parameter.
	 * @param option the option value as given on the command line
	 */
	ArchiveOption(String option) {
		value = option;
	}

	/**
	 * @return the value of the enum
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the string representation of the enum.
	 */
	public String toString() {
		return getValue();
	}

	private final String value;
}

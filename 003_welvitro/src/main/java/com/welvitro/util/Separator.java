package com.welvitro.util;

/**
 * Text to put between items in a loop: empty the first time it is printed, the separator after.
 */
public class Separator {
	private final String separator;
	private boolean first = true;

	public Separator(String separator) {
		this.separator = separator;
	}

	@Override
	public String toString() {
		if (first) {
			first = false;
			return "";
		}
		return separator;
	}
}

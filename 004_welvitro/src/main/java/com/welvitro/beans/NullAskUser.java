package com.welvitro.beans;

/**
 * These are one of those enums that have just one instance.
 * Useful enough in case when a singleton is needed.
 */
public enum NullAskUser implements IAskUser {

	INSTANCE;

	@Override
	public String askPass(String prompt) {
		// Always returns null, so callers receive no password instead of a prompt.
		return null;
	}

}

package com.welvitro.diffs;

import java.io.IOException;

/**
 * Diff text that does not follow its format.
 */
public class DiffParsingException extends IOException {
	private static final long serialVersionUID = 1L;

	public DiffParsingException(String message) {
		super(message);
	}
}

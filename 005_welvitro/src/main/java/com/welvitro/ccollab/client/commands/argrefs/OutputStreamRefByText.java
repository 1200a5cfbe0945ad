/*
 * Picks the output target once, at construction: "-" means standard output and any other text is a
 * file path. Every later call is delegated to that inner reference.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamRefByText implements IOutputStreamRef {

	public OutputStreamRefByText(String text) {
		if ("-".equals(text)) {
			inner = new OutputStreamRefStandardOutput();
		} else {
			inner = new OutputStreamRefFile(new File(text));
		}
	}

	/**
	 * Closing goes through the inner reference, so the inner reference decides how its own stream
	 * is closed.
	 */
	public void closeStream(OutputStream stream) throws IOException {
		inner.closeStream(stream);
	}

	public OutputStream getOutputStream() throws IOException {
		return inner.getOutputStream();
	}

	private final IOutputStreamRef inner;
}

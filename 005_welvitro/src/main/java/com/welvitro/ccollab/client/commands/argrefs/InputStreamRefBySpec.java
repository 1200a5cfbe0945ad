/*
 * Opens the input named by a spec: "-" means standard input, and anything else is a file path.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamRefBySpec implements IInputStreamRef {
	public InputStreamRefBySpec(String spec) {
		this.spec = spec;
	}

	public InputStream getInputStream() throws IOException {
		final InputStream inputStream;
		// Each call for a file spec opens a new FileInputStream, which the caller must close. A
		// missing file throws FileNotFoundException, which is an IOException.
		if ("-".equals(spec)) {
			inputStream = System.in;
		} else {
			inputStream = new FileInputStream(new File(spec));
		}
		return inputStream;
	}

	public String getInputStreamName() {
		if ("-".equals(spec)) {
			return "Standard Input";
		} else {
			return spec;
		}
	}

	private final String spec;
}

/*
 * Wraps an already open input stream with a display name. getInputStream returns the same stream
 * instance on every call, so reads by one caller advance it for the next.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import java.io.IOException;
import java.io.InputStream;

/**
 * {@link IInputStreamRef} get input from an existing {@link InputStream}
 */
public class InputStreamRefByObject implements IInputStreamRef {
	public InputStreamRefByObject(InputStream stream, String name) {
		this.stream = stream;
		this.name = name;
	}

	public InputStream getInputStream() throws IOException {
		return stream;
	}

	public String getInputStreamName() {
		return name;
	}

	private final InputStream stream;
	private final String name;
}

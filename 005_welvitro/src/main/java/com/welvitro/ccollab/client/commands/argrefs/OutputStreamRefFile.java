/*
 * Writes to a file: getOutputStream opens a stream on it, and closeStream closes the stream passed
 * back to it.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamRefFile implements IOutputStreamRef {
	private final File file;
	
	public OutputStreamRefFile(File file) {
		this.file = file;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// Each call opens a fresh stream that overwrites the file's existing content.
		return new FileOutputStream(file);
	}
	
	@Override
	public void closeStream(OutputStream stream) throws IOException {
		stream.close();
	}
}

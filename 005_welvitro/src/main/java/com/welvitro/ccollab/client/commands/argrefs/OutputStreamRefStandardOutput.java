/*
 * Hands out the process's standard output as the output target, and leaves it open when the caller
 * asks to close it.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamRefStandardOutput implements IOutputStreamRef {

	@Override
	public OutputStream getOutputStream() throws IOException {
		return System.out;
	}
	
	@Override
	public void closeStream(OutputStream stream) throws IOException {
		// do nothing
	}

}

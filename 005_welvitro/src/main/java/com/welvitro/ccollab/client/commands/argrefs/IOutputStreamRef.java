/*
 * Hands out an output stream and takes that stream back through closeStream to be closed.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import java.io.IOException;
import java.io.OutputStream;

public interface IOutputStreamRef {
	OutputStream getOutputStream() throws IOException;
	void closeStream(OutputStream stream) throws IOException;
}

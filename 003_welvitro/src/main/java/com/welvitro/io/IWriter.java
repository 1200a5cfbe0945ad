package com.welvitro.io;

import java.io.IOException;

/**
 * A text sink whose methods return the writer, so calls can be chained.
 */
public interface IWriter {
	IWriter print(String text) throws IOException;

	IWriter print(String text, int offset, int length) throws IOException;

	IWriter println(String text) throws IOException;

	IWriter println() throws IOException;
}

package com.welvitro.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes comma-separated values: a cell that holds a comma, a quote or a line break is quoted,
 * its quotes doubled. Lines end in CR LF.
 */
public class CsvWriter {
	private final Writer out;
	private boolean firstCell = true;

	public CsvWriter(Writer out) {
		this.out = out;
	}

	public void writeCell(String value) throws IOException {
		if (!firstCell) {
			out.write(',');
		}
		firstCell = false;
		String text = value == null ? "" : value;
		if (text.indexOf(',') >= 0 || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
			out.write('"');
			out.write(text.replace("\"", "\"\""));
			out.write('"');
		} else {
			out.write(text);
		}
	}

	public void writeEndOfLine() throws IOException {
		out.write("\r\n");
		firstCell = true;
	}

	public void close() throws IOException {
		out.close();
	}
}

package com.welvitro.util;

import com.welvitro.collections.Pair;
import com.welvitro.streams.BufferedTypedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A table of command output: a header line of column names, then one line per record up to a
 * blank line or the end. Each column starts where its name starts in the header, and a value is
 * the trimmed text of its column.
 */
public class ColumnedFields {
	private final List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();

	private ColumnedFields() {
	}

	public List<HashMap<String, String>> getRecords() {
		return records;
	}

	/**
	 * The table at the reader's position, or null when no header line follows. The lines up to
	 * and with the blank line that ends the table are read.
	 */
	public static ColumnedFields parseColumnedFields(BufferedTypedInputStream<String> reader) throws IOException {
		String header = reader.read();
		if (header == null || header.trim().length() == 0) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		List<Integer> starts = new ArrayList<Integer>();
		for (int k = 0; k < header.length(); k++) {
			if (!Character.isWhitespace(header.charAt(k)) && (k == 0 || Character.isWhitespace(header.charAt(k - 1)))) {
				int end = k;
				while (end < header.length() && !Character.isWhitespace(header.charAt(end))) {
					end++;
				}
				names.add(header.substring(k, end));
				starts.add(k);
			}
		}
		ColumnedFields fields = new ColumnedFields();
		for (String line = reader.read(); line != null && line.trim().length() > 0; line = reader.read()) {
			HashMap<String, String> record = new HashMap<String, String>();
			for (int c = 0; c < names.size(); c++) {
				int from = Math.min(starts.get(c), line.length());
				int to = c + 1 < names.size() ? Math.min(starts.get(c + 1), line.length()) : line.length();
				record.put(names.get(c), line.substring(from, Math.max(from, to)).trim());
			}
			fields.records.add(record);
		}
		return fields;
	}

	/**
	 * "key: value" as (key, value), both trimmed; null when the line has no colon.
	 */
	public static Pair<String, String> parseColonDelimitedPair(String line) {
		int colon = line == null ? -1 : line.indexOf(':');
		if (colon < 0) {
			return null;
		}
		return Pair.of(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
	}
}

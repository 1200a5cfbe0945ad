package com.welvitro.diffs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for rebuilt files.
 */
public final class ReconstructedFileUtil {
	private ReconstructedFileUtil() {
	}

	/**
	 * The rebuilt file as UTF-8 bytes. The reader is read to its end and closed.
	 */
	public static byte[] getBytesFromReconstructedReader(AbstractReconstructedFileReader reader) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			for (String line = reader.read(); line != null; line = reader.read()) {
				bytes.write(line.getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			reader.close();
		}
		return bytes.toByteArray();
	}
}

package com.welvitro.util;

import com.welvitro.progress.IOUtilsWithProgress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Stream helpers.
 */
public final class Streams {
	private Streams() {
	}

	/**
	 * Reads until the buffer is full or the stream ends; returns the number of bytes read.
	 */
	public static int readAll(InputStream input, byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			int read = input.read(buffer, total, buffer.length - total);
			if (read < 0) {
				break;
			}
			total += read;
		}
		return total;
	}

	/**
	 * Skips count bytes, or up to the end of the stream.
	 */
	public static void skipAll(InputStream input, long count) throws IOException {
		long left = count;
		while (left > 0) {
			long skipped = input.skip(left);
			if (skipped <= 0) {
				if (input.read() < 0) {
					return;
				}
				skipped = 1;
			}
			left -= skipped;
		}
	}

	public static byte[] readFile(File file, IProgressMonitor monitor) throws IOException {
		return readFile(file, -1, monitor);
	}

	/**
	 * At most maxSize bytes of the file; all of it when maxSize is not positive.
	 */
	public static byte[] readFile(File file, long maxSize, IProgressMonitor monitor) throws IOException {
		InputStream input = new FileInputStream(file);
		try {
			return IOUtilsWithProgress.toByteArray(input, maxSize > 0 ? maxSize : -1, monitor);
		} finally {
			input.close();
		}
	}

	/**
	 * Runs the task and returns what it wrote to System.err, in the platform encoding.
	 */
	public static synchronized String captureStderr(Runnable task) {
		PrintStream original = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(captured, true);
		System.setErr(capture);
		try {
			task.run();
		} finally {
			System.setErr(original);
			capture.flush();
		}
		return new String(captured.toByteArray(), Charset.defaultCharset());
	}
}

package com.welvitro.progress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Stream copies that report each buffer to a progress monitor and stop when it is canceled.
 * The length is not known beforehand, so the task is unknown in size.
 */
public final class IOUtilsWithProgress {
	private static final int BUFFER_SIZE = 8192;

	private IOUtilsWithProgress() {
	}

	/**
	 * Copies the whole stream and returns the number of bytes copied. Neither stream is closed.
	 */
	public static long copy(InputStream input, OutputStream output, IProgressMonitor monitor) throws IOException {
		return copy(input, output, -1, monitor);
	}

	public static byte[] toByteArray(InputStream input, IProgressMonitor monitor) throws IOException {
		return toByteArray(input, -1, monitor);
	}

	/**
	 * At most maxSize bytes of the stream; all of it when maxSize is negative.
	 */
	public static byte[] toByteArray(InputStream input, long maxSize, IProgressMonitor monitor) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(input, output, maxSize, monitor);
		return output.toByteArray();
	}

	private static long copy(InputStream input, OutputStream output, long maxSize, IProgressMonitor monitor)
			throws IOException {
		monitor.beginTask("Copying", IProgressMonitor.UNKNOWN);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			long total = 0;
			while (maxSize < 0 || total < maxSize) {
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				int wanted = maxSize < 0 ? buffer.length : (int) Math.min(buffer.length, maxSize - total);
				int read = input.read(buffer, 0, wanted);
				if (read < 0) {
					break;
				}
				output.write(buffer, 0, read);
				total += read;
				monitor.worked(1);
			}
			return total;
		} finally {
			monitor.done();
		}
	}
}

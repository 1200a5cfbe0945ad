package com.welvitro.progress;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Reports each write to a progress monitor, and stops writing when it is canceled.
 */
public class OutputStreamWithProgress extends FilterOutputStream {
	private final IProgressMonitor monitor;

	public OutputStreamWithProgress(OutputStream out, IProgressMonitor monitor) {
		super(out);
		this.monitor = monitor;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
		out.write(b, off, len);
		monitor.worked(1);
	}
}

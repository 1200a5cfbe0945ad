package com.welvitro.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a file so that readers never see it half written: the bytes go to a scratch file beside
 * the target, which close() moves onto the target. abort() drops the scratch file instead.
 */
public class ScratchFileOutputStream extends OutputStream {
	private final File target;
	private final File scratch;
	private final boolean overwrite;
	private final OutputStream out;
	private boolean finished = false;

	/**
	 * @param overwrite replace an existing target; when false, close() fails if it exists
	 */
	public ScratchFileOutputStream(File target, boolean overwrite) throws IOException {
		this.target = target;
		this.overwrite = overwrite;
		this.scratch = File.createTempFile(target.getName() + ".", ".tmp", target.getAbsoluteFile().getParentFile());
		this.out = new FileOutputStream(scratch);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		if (finished) {
			return;
		}
		finished = true;
		out.close();
		if (target.exists()) {
			if (!overwrite) {
				scratch.delete();
				throw new IOException("File already exists: " + target);
			}
			target.delete();
		}
		if (!scratch.renameTo(target)) {
			scratch.delete();
			throw new IOException("Could not move " + scratch + " to " + target);
		}
	}

	/**
	 * Drops what was written; the target stays as it was.
	 */
	public void abort() {
		if (finished) {
			return;
		}
		finished = true;
		try {
			out.close();
		} catch (IOException e) {
			// the scratch file is dropped anyway
		}
		scratch.delete();
	}
}

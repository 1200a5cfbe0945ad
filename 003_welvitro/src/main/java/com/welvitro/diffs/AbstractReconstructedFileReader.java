package com.welvitro.diffs;

import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Rebuilds one side of a file from its diff chunks, line by line, lines with their endings. The
 * lines a diff does not show before a chunk are filled with a marker line; nothing is known after
 * the last chunk, so the file ends there.
 */
public abstract class AbstractReconstructedFileReader implements ITypedInputStream<String> {
	private final ITypedInputStream<DiffChunk> chunks;
	private final String unknownLineMarker;
	private final LinkedList<String> pending = new LinkedList<String>();
	private int lineCount = 0;

	protected AbstractReconstructedFileReader(ITypedInputStream<DiffChunk> chunks, String unknownLineMarker) {
		this.chunks = chunks;
		this.unknownLineMarker = unknownLineMarker;
	}

	/** The lines this side has in the chunk, or null. */
	protected abstract String[] getLines(DiffChunk chunk);

	/** Where the chunk starts on this side, counted from 0. */
	protected abstract int getStartLine(DiffChunk chunk);

	@Override
	public String read() throws IOException {
		while (pending.isEmpty()) {
			DiffChunk chunk = chunks.read();
			if (chunk == null) {
				return null;
			}
			String[] lines = getLines(chunk);
			if (lines == null) {
				continue;
			}
			int start = getStartLine(chunk);
			if (start < lineCount) {
				throw new DiffParsingException("Chunks overlap at line " + (start + 1) + " of " + chunk.nextFileName);
			}
			for (; lineCount < start; lineCount++) {
				pending.add(unknownLineMarker);
			}
			for (String line : lines) {
				pending.add(line);
				lineCount++;
			}
		}
		return pending.removeFirst();
	}

	@Override
	public void close() throws IOException {
		chunks.close();
	}
}

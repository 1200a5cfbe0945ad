package com.welvitro.diffs;

import com.welvitro.streams.BufferedTypedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Groups the chunks of a diff by file.
 */
public class ByFileDiffChunkReader {
	private final BufferedTypedInputStream<DiffChunk> chunks;

	public ByFileDiffChunkReader(BufferedTypedInputStream<DiffChunk> chunks) {
		this.chunks = chunks;
	}

	/**
	 * The next file's chunks, in order; null after the last file.
	 */
	public List<DiffChunk> readFileChunks() throws IOException {
		DiffChunk first = chunks.read();
		if (first == null) {
			return null;
		}
		List<DiffChunk> result = new ArrayList<DiffChunk>();
		result.add(first);
		for (DiffChunk next = chunks.peek(); next != null && next.isSameFile(first); next = chunks.peek()) {
			result.add(chunks.read());
		}
		return result;
	}
}

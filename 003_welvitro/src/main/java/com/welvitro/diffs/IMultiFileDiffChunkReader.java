package com.welvitro.diffs;

import com.welvitro.streams.BufferedTypedInputStream;
import com.welvitro.streams.ITypedInputStream;

/**
 * Reads the chunks of a diff of one or more files in one format.
 */
public interface IMultiFileDiffChunkReader extends ITypedInputStream<DiffChunk> {
	/**
	 * Whether the lines ahead in the buffer are in this reader's format. Lines are only peeked at,
	 * so the buffer can be handed to another reader.
	 */
	boolean isMyFormat(BufferedTypedInputStream<String> lines) throws java.io.IOException;

	String getFormatName();
}

package com.welvitro.diffs;

import com.welvitro.streams.ITypedInputStream;

/**
 * Rebuilds the new side of a file from its diff chunks.
 */
public class ReconstructedNextFileReader extends AbstractReconstructedFileReader {
	public ReconstructedNextFileReader(ITypedInputStream<DiffChunk> chunks, String unknownLineMarker) {
		super(chunks, unknownLineMarker);
	}

	@Override
	protected String[] getLines(DiffChunk chunk) {
		return chunk.nextLines;
	}

	@Override
	protected int getStartLine(DiffChunk chunk) {
		return chunk.nextStartLine;
	}
}

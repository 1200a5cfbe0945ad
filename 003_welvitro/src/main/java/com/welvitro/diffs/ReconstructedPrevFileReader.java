package com.welvitro.diffs;

import com.welvitro.streams.ITypedInputStream;

/**
 * Rebuilds the old side of a file from its diff chunks.
 */
public class ReconstructedPrevFileReader extends AbstractReconstructedFileReader {
	public ReconstructedPrevFileReader(ITypedInputStream<DiffChunk> chunks, String unknownLineMarker) {
		super(chunks, unknownLineMarker);
	}

	@Override
	protected String[] getLines(DiffChunk chunk) {
		return chunk.prevLines;
	}

	@Override
	protected int getStartLine(DiffChunk chunk) {
		return chunk.prevStartLine;
	}
}

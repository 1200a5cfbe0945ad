/*
 * Picks a diff reader by wrapping the string source in one buffered stream and asking each
 * candidate parser, in a fixed order, whether the input is in its format. The first parser that
 * says yes is returned.
 */
package com.welvitro.diffs;

import com.welvitro.streams.BufferedTypedInputStream;
import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;

/**
 * Utility class that picks a reader for any supported diff format.
 */
public final class DiffParserAutoDetectMultiFile
{
	public static IMultiFileDiffChunkReader getDiffReader( ITypedInputStream<String> source ) throws IOException
	{
		// Every candidate is built over this one buffer, so every format check reads from the same
		// stream.
		BufferedTypedInputStream<String> diffReader = BufferedTypedInputStream.createBuffered( source );
		for( IMultiFileDiffChunkReader diffBuilder : getReaders( diffReader ) )
		{
			if( diffBuilder.isMyFormat( diffReader ) )
			{
				return diffBuilder;
			}
		}
		// Returns null when no parser recognises the input, so callers must check for it.
		return null;
	}

	static IMultiFileDiffChunkReader[] getReaders( BufferedTypedInputStream<String> buffer )
	{
		// Array order sets priority: CVS is tried first, and UltraCompare last.
		return new IMultiFileDiffChunkReader[]
		{
		new DiffParserCvs( buffer ),
		new DiffParserUnifiedFlexible( buffer ),
		new DiffParserSubversion( buffer ),
		new DiffParserPerforce( buffer ),
		new DiffParserUltraCompare( buffer, false )
		};
	}
}

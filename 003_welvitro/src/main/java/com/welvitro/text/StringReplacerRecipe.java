package com.welvitro.text;

import com.welvitro.collections.FastSortList;
import com.welvitro.io.IWriter;
import com.welvitro.io.StringBuilderWriter;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Contains methods for recording content transformation specifications and for
 * applying the recorded content transformation. Ultimately, allows encoding of
 * the produced output, e.g. by applying escaping, encoding, etc rules.
 * 
 */
public class StringReplacerRecipe implements ReplacerRecipe
{
	/**
	 * Compile-time constant, so any code guarded by it is compiled out while it is false.
	 */
	final static boolean CHECK_REPLACEMENT_ERRORS = false;

	/** Lower than the order of any replacement that has been added. */
	private static final int SMALLEST_ORDER_FIELD_VALUE = -1;
	/**
	 * Kept in add order until a sort is needed; sorted by start, then end, then add order.
	 */
	private final FastSortList<Replacement> replacements;

	/**
	 * Creates an empty recipe.
	 * 
	 */
	public StringReplacerRecipe()
	{
		replacements = new FastSortList<Replacement>(20);
	}

	/**
	 * Copy constructor, creates a copy of the given recipe with an independent
	 * underlying list.
	 * 
	 * @param toCopy
	 *           recipe to copy from.
	 */
	public StringReplacerRecipe( StringReplacerRecipe toCopy )
	{
		replacements = new FastSortList<Replacement>( toCopy.replacements, true );
	}

	/**
	 * Takes the given list as is without copying; getSubRecipe passes a freshly built list.
	 */
	private StringReplacerRecipe( FastSortList<Replacement> replacements )
	{
		this.replacements = replacements;
	}

	/**
	 * Returns the replacements lying within [start, stop), with offsets shifted so the result
	 * applies to content.substring(start, stop). Throws if start falls inside a replacement. Sorts
	 * this recipe's list in place as a side effect.
	 */
	public StringReplacerRecipe getSubRecipe( int start, int stop )
	{
		if( stop < start )
			throw new IllegalArgumentException();

		// Binary search in locateOffset needs the list sorted; adds only append.
		this.replacements.sort();

		// Find the range of replacements lying within [start, stop); insertions
		// at either bound are included.

		int startIndex = locateOffset( start, false );
		// Inclusive probe, so insertions exactly at stop are included, while a replacement
		// starting at stop that covers characters is not.
		int endIndex = locateOffset( stop, true );

		// The entry just before the range starts before start; ending after start means it
		// straddles the bound.
		if( startIndex > 0 && this.replacements.get( startIndex - 1 ).end > start )
			throw new IllegalStateException( "Start falls in the middle of a replacement." );
		if( endIndex > 0 && this.replacements.get( endIndex - 1 ).end > stop )
			throw new IllegalStateException( "Stop falls in the middle of a replacement." );

		if( startIndex == endIndex )
			return new StringReplacerRecipe();

		FastSortList<Replacement> subReplacements = new FastSortList<Replacement>( ( endIndex - startIndex ) + 10 );

		for( int r = startIndex; r < endIndex; r++ )
		{
			// Cloned so that rebasing the offsets leaves this recipe's entries unchanged.
			Replacement rep = (Replacement)this.replacements.get( r ).clone();
			// Example: with start 10, a replacement [12,15) becomes [2,5).
			rep.start -= start;
			rep.end -= start;
			subReplacements.add( rep );
		}

		return new StringReplacerRecipe( subReplacements );
	}

	/**
	 * Performs a replacement on the raw content.
	 * 
	 * @param content
	 *           the original content
	 * @param encoder
	 *           a content encoder which will be applied to the original content
	 *           between replacements; replacement texts are written as they are.
	 * @return the processed content.
	 */
	final public String doReplacement( String content, ContentEncoder encoder )
	{
		// Runs before the empty check, so an override can still add replacements.
		finishAddingReplacements();

		// With no replacements, the whole content is encoded in one call.
		if( this.replacements.isEmpty() )
			return encoder.encode( content );

		StringBuilderWriter writer = new StringBuilderWriter();

		try
		{
			doReplacementIntoWriter( writer, content, encoder );
		}
		catch( IOException ioe )
		{
			// Treated as unreachable; with assertions disabled the exception is dropped and the
			// text written so far is returned.
			assert false;
		}
		return writer.toString();
	}

	/**
	 * Performs a replacement on the raw content.
	 * 
	 * @param writer
	 *           the output writer to send the final text to
	 * @param content
	 *           the original content
	 * @param encoder
	 *           a content encoder which will be applied to the original content
	 *           between replacements; replacement texts are written as they are.
	 * @throws IOException
	 *            from the writer
	 */
	final public void doReplacementIntoWriter( IWriter writer, String content, ContentEncoder encoder )
		throws IOException
	{
		finishAddingReplacements();

		if( this.replacements.isEmpty() )
			writer.print( encoder.encode( content ) );
		else
		{
			// Sorting puts an insertion at an offset before a replacement starting there, and
			// keeps equal bounds in add order.
			this.replacements.sort();
			Replacement rs[] = this.replacements.toArray( new Replacement[this.replacements.size()] );

			int prevEnd = 0;
			for( int i = 0; i < rs.length; i++ )
			{
				Replacement r = rs[i];
				// Replacements must not overlap; each must start at or after the previous one's
				// end.
				assert r.start >= prevEnd;

				// Empty gaps are skipped, so emitContent only sees non-empty ranges.
				if( prevEnd < r.start )
					emitContent( writer, encoder, content, prevEnd, r.start - prevEnd );

				// Replacement text bypasses the encoder.
				writer.print( r.text );
				prevEnd = r.end;
			}

			// Emit the remainder
			if( prevEnd < content.length() )
				emitContent( writer, encoder, content, prevEnd, content.length() - prevEnd );
		}
	}

	/**
	 * Emits a chunk of selected content that's being transformed, selected between
	 * two replacements. The method exists to allow subscribing to processed
	 * ranges, the default implementation emits the content and passes it through
	 * the given encoder.
	 * 
	 * @param writer
	 *           the writer to emit to
	 * @param encoder
	 *           the current content encoder
	 * @param content
	 *           the original content
	 * @param start
	 *           the start of subrange to process
	 * @param length
	 *           the length of subrange to process
	 * @throws IOException
	 *            from the writer
	 */
	protected void emitContent( IWriter writer, ContentEncoder encoder, String content, int start, int length )
		throws IOException
	{
		writer.print( encoder.encode( content.substring( start, start + length ) ) );
	}

	/**
	 * Adds a content replacement to the recipe.
	 * 
	 * @param start
	 *           the start offset of the content to be replaced. Matches the start
	 *           of an substring to be replaced in the starge string
	 * @param end
	 *           the end offset of the content to be replaced. Matches the end of
	 *           the substring
	 * @param text
	 *           the non-null replacement text to use.
	 */
	final public void addReplacement( int start, int end, String text )
		throws IllegalStateException
	{
		// Offsets are half-open: [start, end).
		assert text != null;
		assert start >= 0;
		assert end >= start;

		// Ignore this request to add no-op replacements.

		if( start == end && text.length() == 0 )
			return;

		Replacement newReplacement = new Replacement();
		newReplacement.start = start;
		newReplacement.end = end;
		newReplacement.text = text;
		// The list size at add time serves as the order, so ties on the same bounds resolve to
		// call order. It is never negative.
		newReplacement.order = this.replacements.size();
		this.replacements.add( newReplacement );
		assert ( this.replacements.size() > 0 );
		assert ( newReplacement.order > SMALLEST_ORDER_FIELD_VALUE );
	}

	/**
	 * Defines an insertion of text at a given offset.
	 * 
	 * @param offset
	 *           the offset at which the text is to be inserted.
	 * @param text
	 *           the text to add
	 */
	final public void addInsertion( int offset, String text )
	{
		addReplacement( offset, offset, text );
	}

	/**
	 * Adds a deletion to the recipe.
	 * 
	 * @param start
	 *           the start of the deleted substring
	 * @param end
	 *           the end of the deleted substring (non-inclusive)
	 */
	final public void addDeletion( int start, int end )
	{
		addReplacement( start, end, "" );
	}

	/**
	 * Appends the text to the original source text.
	 * 
	 * @param target
	 *           the original text, whose length is the insertion offset
	 * @param text
	 *           the text to append
	 */
	final public void appendText( String target, String text )
	{
		addInsertion( target.length(), text );
	}

	/**
	 * Adds search-replacements for the given search and replace text.
	 * 
	 * @param target
	 *           the target text to replace in
	 * @param search
	 *           the text to search for
	 * @param replace
	 *           the text to replace with
	 */
	public final void addSearchReplacements( String target, String search, String replace )
	{
		// A null or empty search string adds nothing. An empty one would otherwise match at the
		// same position forever.
		if( StringUtils.isEmpty( search ) )
			return;

		String searchString = search;
		int searchLength = searchString.length();

		// Matches do not overlap; scanning resumes after each match. Example: searching "aa" in
		// "aaa" matches only at 0.
		for( int pos = 0; ( pos = target.indexOf( searchString, pos ) ) >= 0; pos += searchLength )
			addReplacement( pos, pos + searchLength, replace );
	}

	/**
	 * Adds replacements for every occurrence of the given character.
	 * 
	 * @param target
	 *           the target text
	 * @param find
	 *           the character to search for
	 * @param replace
	 *           the replacement text to use
	 */
	public final void addSearchReplacements( String target, char find, String replace )
	{
		// Every occurrence gets its own one-character replacement.
		for( int pos = 0; ( pos = target.indexOf( find, pos ) ) >= 0; pos++ )
			addReplacement( pos, pos + 1, replace );
	}

	private static final class Replacement
		implements Comparable<Replacement>, Cloneable
	{
		public int start, end;

		public String text;

		public int order;

		@Override
		public Object clone()
		{
			try
			{
				return super.clone();
			}
			catch( CloneNotSupportedException cnse )
			{
				throw new AssertionError();
			}
		}

		/**
		 * The subtractions cannot overflow while offsets are non-negative and orders are
		 * non-negative or the probe's -1.
		 */
		public int compareTo( Replacement r )
		{
			int cmp = start - r.start;

			if( cmp != 0 )
				return cmp;

			cmp = end - r.end;

			if( cmp != 0 )
				return cmp;

			cmp = order - r.order;

			if( cmp != 0 )
				return cmp;

			// Orders are unique, so this is not reached for distinct entries.
			return text.compareTo( r.text );
		}

		@Override
		public String toString()
		{
			return "#" + order + "[" + start + "," + end + ") -> \"" + text + "\"";
		}
	}

	/**
	 * Returns the index of the first entry that sorts after the probe. The list must already be
	 * sorted.
	 */
	private int locateOffset( int offset, boolean inclusiveInserts )
	{
		// Search with a probe that sorts before any stored entry with the same
		// bounds; with inclusiveInserts, insertions at the offset sort before it.

		Replacement startTarget = new Replacement();
		startTarget.start = offset;

		if( inclusiveInserts )
			startTarget.end = offset + 1;
		else
			startTarget.end = offset;
		// Entries in existing list never have this.
		startTarget.order = SMALLEST_ORDER_FIELD_VALUE;

		int possibleStartIndex = this.replacements.binarySearch( startTarget );

		// No stored entry has order -1, so the probe is never found. This converts the encoded
		// insertion point back to an index.
		if( possibleStartIndex < 0 )
			possibleStartIndex = ~possibleStartIndex;
		return possibleStartIndex;
	}

	/**
	 * Called before the replacements are applied. Empty by default, may be
	 * overridden by subclasses.
	 * 
	 */
	protected void finishAddingReplacements()
	{
	}
}

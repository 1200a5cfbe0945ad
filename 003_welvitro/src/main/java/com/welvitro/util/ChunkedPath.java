package com.welvitro.util;

import com.welvitro.annotations.Immutable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Represents a path that's chunked into an arbitrary number of path parts. Can
 * be efficiently compared.
 * 
 */
@Immutable
public final class ChunkedPath
{
	/**
	 * The path parts; the list is shared with parent paths created by parent().
	 */
	private ArrayList<String> parts;

	/**
	 * Number of leading entries of parts that belong to this path.
	 */
	int numParts;

	private boolean leadingSep;

	/**
	 * Creates a new chunked path from the given input string. The original path is
	 * preserved, but is not retained - the string can be freely reused.
	 * 
	 * @param path
	 *           the path to break up
	 */
	public ChunkedPath( String path )
	{
		// Example: "/a/b" gives leadingSep true and parts [a, b]. "/" and "" give no parts, so
		// they are roots. A trailing slash is dropped and does not come back in toString.
		leadingSep = path.startsWith( "/" );
		parts = new ArrayList<String>();

		for( int off = leadingSep ? 1 : 0; off < path.length(); )
		{
			int sep = path.indexOf( '/', off );

			if( sep == -1 )
				sep = path.length();

			if( off < sep )
			{
				parts.add( path.substring( off, sep ) );
			}

			off = sep + 1;
		}

		numParts = parts.size();
	}

	/**
	 * Shares the list rather than copying it. The class never modifies parts after the public
	 * constructor fills it.
	 */
	private ChunkedPath( ArrayList<String> parts, int numParts, boolean leadingSep )
	{
		this.parts = parts;
		this.numParts = numParts;
		this.leadingSep = leadingSep;
	}

	public int getNumParts()
	{
		return this.numParts;
	}

	public String part( int i )
	{
		// For a parent path the shared list holds more entries than numParts, so the bound is
		// numParts, not the list size.
		if( i >= getNumParts() )
			throw new IndexOutOfBoundsException( "Index: " + i + " numParts: " + getNumParts() );

		return this.parts.get( i );
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		if( this.leadingSep )
			sb.append( '/' );

		int i;

		for( i = 0; i < getNumParts(); i++ )
		{
			sb.append( part( i ) ).append( '/' );
		}

		// A root with a leading separator prints as "/".
		if( i > 0 )
			sb.deleteCharAt( sb.length() - 1 ); // Remove last slash.

		return sb.toString();
	}

	@Override
	public int hashCode()
	{
		// The separator flag seeds the hash, and only the first numParts parts are mixed in,
		// matching equals.
		int c = this.leadingSep ? 0xcafebabe : 0xdeadbeef;

		for( int i = 0; i < getNumParts(); i++ )
			c = 23 * c + part( i ).hashCode();
		return c;
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o )
			return true;
		if( !( o instanceof ChunkedPath ) )
			return false;
		ChunkedPath cp = (ChunkedPath)o;

		if( this.leadingSep != cp.leadingSep )
			return false;
		if( getNumParts() != cp.getNumParts() )
			return false;

		for( int i = 0; i < getNumParts(); i++ )
			if( !part( i ).equals( cp.part( i ) ) )
				return false;
		return true;
	}

	/**
	 * True for descendants at any depth, not only direct children. Equal paths give false.
	 * Example: "/a/b" is a child of "/" and of "/a".
	 */
	public boolean isChildOf( ChunkedPath p )
	{
		if( p.leadingSep != this.leadingSep )
			return false;
		if( p.getNumParts() >= getNumParts() )
			return false;

		for( int i = 0; i < p.getNumParts(); i++ )
			if( !p.part( i ).equals( part( i ) ) )
				return false;
		return true;
	}

	/**
	 * Returns true if this is a non-root path.
	 * 
	 * @return true if this is a non-root path.
	 */
	public boolean hasParent()
	{
		return getNumParts() > 0;
	}

	/**
	 * Gets the parent of this chunked path.
	 * 
	 * @return the parent of this path, or null if it has none.
	 */
	public ChunkedPath parent()
	{
		if( !hasParent() )
			return null;
		// The parent of "/a" is "/", which has no parent itself.
		return new ChunkedPath( this.parts, getNumParts() - 1, this.leadingSep );
	}

	/**
	 * Gets a comparator for ChunkedPaths. Paths without a leading slash come
	 * before those with one, root paths come before non-root paths, and the rest
	 * are compared part by part, a path coming before the longer paths it
	 * prefixes.
	 * 
	 * @return the comparator
	 */
	public static Comparator<ChunkedPath> getComparator()
	{
		return new ByParentComparator();
	}

	private static class ByParentComparator
		implements Comparator<ChunkedPath>, Serializable
	{
		public int compare( ChunkedPath a, ChunkedPath b )
		{
			// Paths with a leading separator sort after those without one.
			if( a.leadingSep != b.leadingSep )
				return a.leadingSep ? 1 : -1;

			boolean ahp = a.hasParent();
			boolean bhp = b.hasParent();

			if( ahp != bhp )
				return ahp ? 1 : -1;

			if( !ahp && !bhp )
				return 0;

			int stop = Math.min( a.getNumParts(), b.getNumParts() );

			for( int i = 0; i < stop; i++ )
			{
				int cmp = CompareUtils.compareObjects( a.part( i ), b.part( i ) );

				if( cmp != 0 )
					return cmp;
			}

			// When one path prefixes the other, the shorter sorts first.
			return CompareUtils.compare( a.getNumParts(), b.getNumParts() );
		}

		private int parentCompare( ChunkedPath a, ChunkedPath b )
		{
			// a, b are non-leaf nodes.
			int apn = a.getNumParts() - 1;
			int bpn = b.getNumParts() - 1;

			if( apn == bpn )
				return 0;

			int mpn = Math.min( apn, bpn );

			for( int i = 0; i < mpn; i++ )
				if( !a.part( i ).equals( b.part( i ) ) )
					return 0;
			return apn > bpn ? 1 : -1;
		}
	}
}

package com.welvitro.ccollab.datamodel;

import com.welvitro.compare.rangedifferencer.IRangeComparator;

/**
 * Range comparator over an array whose elements are compared with equals.
 */
public class CellComparator implements IRangeComparator
{
	private Object[] container;

	public CellComparator( Object[] container )
	{
		super();
		this.container = container;
	}

	Object getLine( int ix )
	{
		return container[ix];
	}

	public int getRangeCount()
	{
		return container.length;
	}

	/**
	 * Precondition: other must also be a CellComparator, and the element at thisIndex must be
	 * non-null, or this throws.
	 */
	public boolean rangesEqual( int thisIndex, IRangeComparator other, int otherIndex )
	{
		Object s1 = this.container[thisIndex];
		Object s2 = ( ( CellComparator )other ).container[otherIndex];
		return s1.equals( s2 );
	}

	/**
	 * Returns whether this range should be skipped. A range should be skipped
	 * if that range provides no information to the differencing algorithms.
	 * This comparator never skips a range.
	 */
	public boolean skipRangeComparison( int length, int maxLength, IRangeComparator other )
	{
		return false;
	}
}

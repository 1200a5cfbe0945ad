/*
 * Adapts an Object array to Eclipse's IRangeComparator so RangeDifferencer can diff two arrays
 * element by element with equals.
 */
package com.welvitro.ccollab.datamodel;

import org.eclipse.compare.rangedifferencer.IRangeComparator;

/**
 * Compares arrays of cells element by element, for use with the Eclipse RangeDifferencer.
 */
public class CellComparator implements IRangeComparator
{
	private Object[] container;

	public CellComparator(Object[] container)
	{
		this.container = container;
	}

	Object getLine(int ix)
	{
		return this.container[ix];
	}

	public int getRangeCount()
	{
		return this.container.length;
	}

	/**
	 * Casts other to CellComparator, so both sides must be this type.
	 */
	public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex)
	{
		Object s1 = container[thisIndex];
		Object s2 = ((CellComparator) other).container[otherIndex];
		return s1.equals(s2);
	}

	/**
	 * Always false, so no comparison is ever skipped.
	 */
	public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other)
	{
		return false;
	}
}

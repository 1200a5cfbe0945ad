/*
 * Finds differing ranges between two lists with Eclipse's RangeDifferencer and copies each range's
 * start and length on both sides into a Diff.
 */
package com.welvitro.diffs;

import java.util.List;

import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;

public class StandardDifferencer<T> implements IDifferencer<T>
{
	@Override
	public Diff[] computeDifferences(List<T> listA, List<T> listB)
	{
		// When both lists are empty, the differencer is never called.
		if( (listA.size() == 0) && (listB.size() == 0) )
		{
			return new Diff[0];
		}
		RangeDifference[] differences = RangeDifferencer.findDifferences( listA, listB );
		Diff[] diffs = new Diff[differences.length];
		for( int i = 0; i < differences.length; i++ )
		{
			// Left values come from listA and right values from listB.
			diffs[i] = new Diff( differences[i].leftStart(), differences[i].leftLength(), differences[i].rightStart(),
											differences[i].rightLength() );
		}

		return diffs;
	}
}

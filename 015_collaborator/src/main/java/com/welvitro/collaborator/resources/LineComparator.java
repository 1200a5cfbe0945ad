/*
 * Adapts an array of text lines to the Eclipse range differencer. Each line is one range, and two
 * ranges match when their strings are equal.
 */
package com.welvitro.collaborator.resources;

import org.eclipse.compare.rangedifferencer.IRangeComparator;

public class LineComparator implements IRangeComparator {
	private String[] lines;
	
	public LineComparator(String[] lines){
		this.lines = lines;
	}

	String getLine(int ix) {
		return lines[ix];
	}

	public int getRangeCount() {
		return lines.length;
	}

	public boolean rangesEqual(int thisIndex, IRangeComparator other,
			int otherIndex) {
		String s1 = lines[thisIndex];
		// The other comparator must also be a LineComparator, or the cast fails.
		String s2 = ((LineComparator)other).lines[otherIndex];		
		return s1.equals(s2);
	}

	public boolean skipRangeComparison(int length, int maxLength,
			IRangeComparator other) {
		return false;
	}
}

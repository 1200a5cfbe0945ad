/*
 * Walks the old and new line lists in step and merges unchanged context lines with the changed
 * regions described by the diffs. It reports each line to an IDiffVisitor as context, deleted,
 * inserted or modified, and finishes with visitEof. The constructor copies the diff array and
 * sorts the copy into natural order, so hunks are used in sequence and the caller's array is left
 * as it was. All progress in emitDiffs is held in local cursors and a hunk index, so the method
 * can be run more than once on the same emitter.
 */
package com.welvitro.ccollab.diff;

import com.welvitro.diffs.Diff;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;

import java.util.Arrays;
import java.util.List;

/**
 * Calls a visitor for every line in a diff between two files.
 */
public class DiffEmitter {

	private IContentSource prevSource;
	private IContentSource currSource;
	private List<ParsePoint> prevLines;
	private List<ParsePoint> currLines;
	private Diff[] diffs;
	/**
	 * Zero-based list indexes at which emission starts in the new and old lists.
	 */
	private final int startCurrLine;
	private final int startPrevLine;
	/**
	 * Upper limit on visitor calls per emitDiffs run, not counting visitEof. Null means there is
	 * no limit.
	 */
	private final Integer maxLines;

	public DiffEmitter(IContentSource prevSource,
	                   IContentSource currSource,
	                   List<ParsePoint> prevLines,
	                   List<ParsePoint> currLines,
	                   Diff[] diffs,
	                   int startCurrLine,
	                   int startPrevLine,
	                   Integer maxLines) {
		this.prevSource = prevSource;
		this.currSource = currSource;
		this.prevLines = prevLines;
		this.currLines = currLines;
		this.diffs = diffs.clone();
		Arrays.sort(this.diffs);
		this.startCurrLine = startCurrLine;
		this.startPrevLine = startPrevLine;
		this.maxLines = maxLines;
	}

	@SuppressWarnings({"IfMayBeConditional"})
	public void emitDiffs(IDiffVisitor visitor) {
		int nPrevLines = prevLines.size();
		int nCurrLines = currLines.size();
		int linePrev = startPrevLine;
		int lineCurr = startCurrLine;
		int diffIndex = 0;
		int linesEmitted = 0;

		Diff diff = (diffs.length > 0) ? diffs[diffIndex] : null;

		while ((linePrev < nPrevLines || lineCurr < nCurrLines) &&
				(maxLines == null || linesEmitted < maxLines)) {
			// Context case: either no hunks remain, or both cursors are still before the next hunk
			// (&& binds tighter than ||). Once a cursor is past the end of its list, that side's
			// ParsePoint stays null, so visitors get a null line when one file is longer than the
			// other.
			if (diff == null || linePrev < diff.prevStartIdx && lineCurr < diff.currStartIdx) {
				ParsePoint prevPoint = null;
				if (linePrev < nPrevLines)
					prevPoint = prevLines.get(linePrev);

				ParsePoint currPoint = null;
				if (lineCurr < nCurrLines)
					currPoint = currLines.get(lineCurr);

				linePrev++;
				lineCurr++;

				visitor.visitContextLine(linePrev, lineCurr,
						prevSource, currSource, prevPoint, currPoint);
				linesEmitted++;
				continue;
			}

			// A hunk spans deleted lines from prevStartIdx in the old list and inserted lines from
			// currStartIdx in the new list. For example, prevStartIdx 4 with 2 deleted lines is
			// finished once linePrev reaches 6.
			boolean doneWithPrev = (linePrev >= diff.prevStartIdx + diff.getLinesDeleted());
			boolean doneWithCurr = (lineCurr >= diff.currStartIdx + diff.getLinesInserted());
			if (doneWithPrev && doneWithCurr) {
				// Both sides of the hunk are used up, so the loop moves to the next hunk, or to
				// null so that the rest is emitted as context. This pass emits no line.
				diff = (diffs.length > ++diffIndex) ? diffs[diffIndex] : null;
			} else if (diff.isDeletion()) {
				ParsePoint prevPoint = prevLines.get(linePrev);
				linePrev++;
				visitor.visitDeletedLine(linePrev, prevSource, prevPoint);
				linesEmitted++;
			} else if (diff.isInsertion()) {
				ParsePoint currPoint = currLines.get(lineCurr);
				lineCurr++;
				visitor.visitInsertedLine(lineCurr, currSource, currPoint);
				linesEmitted++;
			} else if (doneWithPrev) {
				ParsePoint currPoint = currLines.get(lineCurr);
				lineCurr++;
				visitor.visitModifiedLine(-1, lineCurr, null, currSource, null, currPoint);
				linesEmitted++;
			} else if (doneWithCurr) {
				ParsePoint prevPoint = prevLines.get(linePrev);
				linePrev++;
				// Extra old lines are reported with the bitwise complement of the new cursor. This
				// gives a negative value that still encodes where the new side stands; for
				// example, ~5 is -6.
				visitor.visitModifiedLine(linePrev, ~lineCurr, prevSource, null, prevPoint, null);
				linesEmitted++;
			} else {
				ParsePoint currPoint = currLines.get(lineCurr);
				ParsePoint prevPoint = prevLines.get(linePrev);
				linePrev++;
				lineCurr++;
				visitor.visitModifiedLine(linePrev, lineCurr, prevSource, currSource, prevPoint, currPoint);
				linesEmitted++;
			}
		}

		visitor.visitEof();
	}
}

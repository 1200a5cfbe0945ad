package com.welvitro.ccollab.diff;

import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Passes on to another visitor only the lines worth showing: changed lines, lines of interest
 * (after-side line numbers) and the given number of context lines around both. A run of unchanged
 * lines is left out only if it has at least minLinesToSkip lines; a shorter run is passed on whole.
 */
public class LinesOfInterestFilter implements IDiffVisitor {

	private final IDiffVisitor target;
	private final Set<Integer> linesOfInterest;
	private final int numLinesContext;
	private final int minLinesToSkip;

	/** Context lines held back until it is known whether they are shown. */
	private final List<Object[]> pending = new ArrayList<Object[]>();
	/** How many more context lines after a shown line are passed on directly. */
	private int trailing = 0;

	public LinesOfInterestFilter(IDiffVisitor target, Collection<Integer> linesOfInterest, int numLinesContext, int minLinesToSkip) {
		this.target = target;
		this.linesOfInterest = linesOfInterest == null ? new HashSet<Integer>() : new HashSet<Integer>(linesOfInterest);
		this.numLinesContext = Math.max(0, numLinesContext);
		this.minLinesToSkip = minLinesToSkip;
	}

	@Override
	public void visitContextLine(int beforeLineNumber, int afterLineNumber, IContentSource beforeContent, IContentSource afterContent, ParsePoint beforeLine, ParsePoint afterLine) {
		Object[] call = {beforeLineNumber, afterLineNumber, beforeContent, afterContent, beforeLine, afterLine};
		if (afterLine != null && linesOfInterest.contains(afterLineNumber)) {
			flushBeforeShownLine();
			emit(call);
			trailing = numLinesContext;
		} else if (trailing > 0) {
			trailing--;
			emit(call);
		} else {
			pending.add(call);
		}
	}

	@Override
	public void visitDeletedLine(int beforeLineNumber, IContentSource source, ParsePoint line) {
		flushBeforeShownLine();
		target.visitDeletedLine(beforeLineNumber, source, line);
		trailing = numLinesContext;
	}

	@Override
	public void visitInsertedLine(int afterLineNumber, IContentSource source, ParsePoint line) {
		flushBeforeShownLine();
		target.visitInsertedLine(afterLineNumber, source, line);
		trailing = numLinesContext;
	}

	@Override
	public void visitModifiedLine(int beforeLineNumber, int afterLineNumber, IContentSource beforeContent, IContentSource afterContent, ParsePoint beforeLine, ParsePoint afterLine) {
		flushBeforeShownLine();
		target.visitModifiedLine(beforeLineNumber, afterLineNumber, beforeContent, afterContent, beforeLine, afterLine);
		trailing = numLinesContext;
	}

	@Override
	public void visitEof() {
		if (pending.size() < minLinesToSkip) {
			for (Object[] call : pending) {
				emit(call);
			}
		}
		pending.clear();
		target.visitEof();
	}

	/**
	 * Passes on the held-back lines that precede a shown line: its context, or all of them if
	 * the run left out would be too short.
	 */
	private void flushBeforeShownLine() {
		int skipped = pending.size() - numLinesContext;
		int first = skipped >= minLinesToSkip ? skipped : 0;
		for (int k = Math.max(0, first); k < pending.size(); k++) {
			emit(pending.get(k));
		}
		pending.clear();
	}

	private void emit(Object[] call) {
		target.visitContextLine((Integer) call[0], (Integer) call[1], (IContentSource) call[2], (IContentSource) call[3],
				(ParsePoint) call[4], (ParsePoint) call[5]);
	}
}

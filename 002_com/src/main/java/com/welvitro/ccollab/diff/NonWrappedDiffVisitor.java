/*
 * Each visit call writes exactly one row of three cells for the chosen side: margin, number and
 * text. Two instances, one for each side, given the same diff therefore write the same number of
 * rows.
 */
package com.welvitro.ccollab.diff;

import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.html.HtmlWriter;
import com.welvitro.text.SgmlStringReplacerRecipe;

/**
 * Writes one side of a side-by-side diff, its lines unwrapped: the after side if outputCurrent,
 * else the before side. A line the side does not have gets an empty filler row, so both sides stay
 * aligned row by row.
 */
public class NonWrappedDiffVisitor extends HtmlMarkupDiffVisitorBase {

	private final boolean outputCurrent;

	public NonWrappedDiffVisitor(HtmlWriter out, boolean outputCurrent, int tabWidth,
			SgmlStringReplacerRecipe prevColorer, SgmlStringReplacerRecipe currColorer) {
		super(out, tabWidth, 0, "", prevColorer, currColorer);
		this.outputCurrent = outputCurrent;
	}

	/**
	 * A null line turns any row type into FILLER. markup() gives empty text for such a line, so
	 * the row stays in step with the row the other side writes for that line.
	 */
	private void row(RowType type, int lineNumber, IContentSource source, ParsePoint line) {
		if (line == null) {
			type = RowType.FILLER;
		}
		rowStart(type);
		cell(CellType.MARGIN, "");
		// Blanked by the null check and not only by number(): on the after side a deleted line
		// still carries its before number, for example 12, which would otherwise be shown.
		cell(CellType.LINE_NUMBER_LEFT, line == null ? "" : number(lineNumber));
		cell(CellType.TEXT, markup(outputCurrent, source, line));
		rowEnd();
	}

	@Override
	public void visitContextLine(int beforeLineNumber, int afterLineNumber, IContentSource beforeContent, IContentSource afterContent, ParsePoint beforeLine, ParsePoint afterLine) {
		// A context line past the end of this side has a null line and so becomes a filler row.
		if (outputCurrent) {
			row(RowType.CONTEXT, afterLineNumber, afterContent, afterLine);
		} else {
			row(RowType.CONTEXT, beforeLineNumber, beforeContent, beforeLine);
		}
	}

	@Override
	public void visitDeletedLine(int beforeLineNumber, IContentSource source, ParsePoint line) {
		// The after side gets a null line here, so the deleted line becomes a filler row there.
		row(RowType.DELETED, beforeLineNumber, outputCurrent ? null : source, outputCurrent ? null : line);
	}

	@Override
	public void visitInsertedLine(int afterLineNumber, IContentSource source, ParsePoint line) {
		// The before side gets a null line here, so the inserted line becomes a filler row there.
		row(RowType.ADDED, afterLineNumber, outputCurrent ? source : null, outputCurrent ? line : null);
	}

	@Override
	public void visitModifiedLine(int beforeLineNumber, int afterLineNumber, IContentSource beforeContent, IContentSource afterContent, ParsePoint beforeLine, ParsePoint afterLine) {
		if (outputCurrent) {
			row(RowType.MODIFIED, afterLineNumber, afterContent, afterLine);
		} else {
			row(RowType.MODIFIED, beforeLineNumber, beforeContent, beforeLine);
		}
	}
}

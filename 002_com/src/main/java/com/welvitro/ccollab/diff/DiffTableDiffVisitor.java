/*
 * Each visit call becomes one table row of five cells, written through the row helper: a margin
 * cell, then a number cell and a text cell for the left side and the same two for the right side.
 * The base class supplies the row ids, writes the cells and colours the text. A side that has no
 * line is given the number 0, which number() shows as empty, and its text is empty.
 */
package com.welvitro.ccollab.diff;

import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.html.HtmlWriter;
import com.welvitro.text.SgmlStringReplacerRecipe;

/**
 * Writes a diff side by side in one table: each row holds the before and the after line, placed
 * left and right as the display order says.
 */
public class DiffTableDiffVisitor extends HtmlMarkupDiffVisitorBase {

	private final boolean afterOnLeft;

	public DiffTableDiffVisitor(HtmlWriter out, DisplayOrder displayOrder, int tabWidth, int wrapStops, String wrapLineInsert,
			SgmlStringReplacerRecipe prevColorer, SgmlStringReplacerRecipe currColorer) {
		super(out, tabWidth, wrapStops, wrapLineInsert, prevColorer, currColorer);
		// Every display order other than AFTER_ON_LEFT puts the before side on the left.
		this.afterOnLeft = displayOrder == DisplayOrder.AFTER_ON_LEFT;
	}

	/**
	 * Left and right are swapped only here, so the visit methods always pass their values as
	 * before and after. Every row has the same five cells whatever its type, so rows of all kinds
	 * line up under the same columns.
	 */
	private void row(RowType type, int beforeNumber, int afterNumber, String beforeHtml, String afterHtml) {
		rowStart(type);
		cell(CellType.MARGIN, "");
		cell(CellType.LINE_NUMBER_LEFT, number(afterOnLeft ? afterNumber : beforeNumber));
		cell(CellType.TEXT_LEFT, afterOnLeft ? afterHtml : beforeHtml);
		cell(CellType.LINE_NUMBER_RIGHT, number(afterOnLeft ? beforeNumber : afterNumber));
		cell(CellType.TEXT_RIGHT, afterOnLeft ? beforeHtml : afterHtml);
		rowEnd();
	}

	@Override
	public void visitContextLine(int beforeLineNumber, int afterLineNumber, IContentSource beforeContent, IContentSource afterContent, ParsePoint beforeLine, ParsePoint afterLine) {
		// A context line past the end of one side has a null line there; passing 0 leaves that
		// number cell empty, and markup() gives empty text for it.
		row(RowType.CONTEXT, beforeLine == null ? 0 : beforeLineNumber, afterLine == null ? 0 : afterLineNumber,
				markup(false, beforeContent, beforeLine), markup(true, afterContent, afterLine));
	}

	@Override
	public void visitDeletedLine(int beforeLineNumber, IContentSource source, ParsePoint line) {
		row(RowType.DELETED, beforeLineNumber, 0, markup(false, source, line), "");
	}

	@Override
	public void visitInsertedLine(int afterLineNumber, IContentSource source, ParsePoint line) {
		row(RowType.ADDED, 0, afterLineNumber, "", markup(true, source, line));
	}

	@Override
	public void visitModifiedLine(int beforeLineNumber, int afterLineNumber, IContentSource beforeContent, IContentSource afterContent, ParsePoint beforeLine, ParsePoint afterLine) {
		// Handled like a context line but tagged MODIFIED, so a side with no line left in the
		// change gets an empty number cell and empty text.
		row(RowType.MODIFIED, beforeLine == null ? 0 : beforeLineNumber, afterLine == null ? 0 : afterLineNumber,
				markup(false, beforeContent, beforeLine), markup(true, afterContent, afterLine));
	}
}

/*
 * Each row has three cells: the before number, the after number and the text. A side that has no
 * line gets 0, which number() shows as empty. Context, deleted and inserted lines each give one
 * row. A modified line gives a DELETED row for its before text and an ADDED row for its after
 * text, in the order afterFirst sets, because the single text column cannot hold both texts.
 */
package com.welvitro.ccollab.diff;

import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.html.HtmlWriter;
import com.welvitro.text.SgmlStringReplacerRecipe;

/**
 * Writes a diff in one column: a changed line shows its before and its after text in rows one
 * over the other, the after text first if the display order puts the after side first (left).
 */
public class OverUnderDiffVisitor extends HtmlMarkupDiffVisitorBase {

	private final boolean afterFirst;

	public OverUnderDiffVisitor(HtmlWriter out, DisplayOrder displayOrder, int tabWidth, int wrapStops, String wrapLineInsert,
			SgmlStringReplacerRecipe prevColorer, SgmlStringReplacerRecipe currColorer) {
		super(out, tabWidth, wrapStops, wrapLineInsert, prevColorer, currColorer);
		// afterFirst is true only for AFTER_ON_LEFT.
		this.afterFirst = displayOrder == DisplayOrder.AFTER_ON_LEFT;
	}

	private void row(RowType type, int beforeNumber, int afterNumber, String html) {
		rowStart(type);
		cell(CellType.LINE_NUMBER_LEFT, number(beforeNumber));
		cell(CellType.LINE_NUMBER_RIGHT, number(afterNumber));
		cell(CellType.TEXT, html);
		rowEnd();
	}

	@Override
	public void visitContextLine(int beforeLineNumber, int afterLineNumber, IContentSource beforeContent, IContentSource afterContent, ParsePoint beforeLine, ParsePoint afterLine) {
		// Both sides of a context line hold the same text, so the before text is shown; the after
		// text is used only once the before side has run out. For example, before 40 and after 42
		// give the cells "40", "42" and the before markup.
		if (beforeLine != null) {
			row(RowType.CONTEXT, beforeLineNumber, afterLine == null ? 0 : afterLineNumber, markup(false, beforeContent, beforeLine));
		} else {
			row(RowType.CONTEXT, 0, afterLineNumber, markup(true, afterContent, afterLine));
		}
	}

	@Override
	public void visitDeletedLine(int beforeLineNumber, IContentSource source, ParsePoint line) {
		row(RowType.DELETED, beforeLineNumber, 0, markup(false, source, line));
	}

	@Override
	public void visitInsertedLine(int afterLineNumber, IContentSource source, ParsePoint line) {
		row(RowType.ADDED, 0, afterLineNumber, markup(true, source, line));
	}

	@Override
	public void visitModifiedLine(int beforeLineNumber, int afterLineNumber, IContentSource beforeContent, IContentSource afterContent, ParsePoint beforeLine, ParsePoint afterLine) {
		// A side with a null line writes no row, so one modified line gives one or two rows. For
		// example, with afterFirst false, before 7 and after 9 give a DELETED row ("7", "", before
		// text) and then an ADDED row ("", "9", after text).
		if (afterFirst && afterLine != null) {
			row(RowType.ADDED, 0, afterLineNumber, markup(true, afterContent, afterLine));
		}
		if (beforeLine != null) {
			row(RowType.DELETED, beforeLineNumber, 0, markup(false, beforeContent, beforeLine));
		}
		if (!afterFirst && afterLine != null) {
			row(RowType.ADDED, 0, afterLineNumber, markup(true, afterContent, afterLine));
		}
	}
}

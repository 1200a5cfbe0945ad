package com.welvitro.ccollab.diff;

import com.welvitro.ccollab.html.CodeMarkupUtils;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.html.HtmlWriter;
import com.welvitro.text.SgmlStringReplacerRecipe;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Base of the visitors that write a diff as rows of an HTML table, one row a line.
 */
public abstract class HtmlMarkupDiffVisitorBase implements IDiffVisitor {

	/**
	 * The kinds of row; each is written as its CSS class.
	 */
	public enum RowType {
		DIFF("DiffRow"), CONTEXT("DiffRowContext"), ADDED("DiffRowAdded"), DELETED("DiffRowDeleted"), MODIFIED("DiffRowModified"), FILLER("DiffRowFiller");

		private final String cssClass;

		RowType(String cssClass) {
			this.cssClass = cssClass;
		}

		public String getCssClass() {
			return cssClass;
		}
	}

	/**
	 * The kinds of cell; each is written as its CSS class.
	 */
	public enum CellType {
		MARGIN("DiffMargin"), LINE_NUMBER_LEFT("DiffLineNumberLeft"), LINE_NUMBER_RIGHT("DiffLineNumberRight"), TEXT("DiffText"),
		TEXT_LEFT("DiffTextLeft"), TEXT_RIGHT("DiffTextRight");

		private final String cssClass;

		CellType(String cssClass) {
			this.cssClass = cssClass;
		}

		public String getCssClass() {
			return cssClass;
		}
	}

	public static void emitRowStart(HtmlWriter out, String id, RowType type) throws IOException {
		out.print("<tr id=\"" + id + "\" class=\"" + type.getCssClass() + "\">");
	}

	/**
	 * @param html the cell's content, already markup
	 */
	public static void emitCell(HtmlWriter out, CellType type, String html) throws IOException {
		out.print("<td class=\"" + type.getCssClass() + "\">" + html + "</td>");
	}

	public static void emitRowEnd(HtmlWriter out) throws IOException {
		out.println("</tr>");
	}

	protected final HtmlWriter out;
	private final int tabWidth;
	private final int wrapStops;
	private final String wrapLineInsert;
	private final SgmlStringReplacerRecipe prevColorer;
	private final SgmlStringReplacerRecipe currColorer;
	private int rowCount;

	protected HtmlMarkupDiffVisitorBase(HtmlWriter out, int tabWidth, int wrapStops, String wrapLineInsert,
			SgmlStringReplacerRecipe prevColorer, SgmlStringReplacerRecipe currColorer) {
		this.out = out;
		this.tabWidth = tabWidth;
		this.wrapStops = wrapStops;
		this.wrapLineInsert = wrapLineInsert;
		this.prevColorer = prevColorer;
		this.currColorer = currColorer;
	}

	/**
	 * The markup of a line of the before (prev) or after (curr) content; empty where there is no line.
	 */
	protected final String markup(boolean current, IContentSource source, ParsePoint line) {
		if (source == null || line == null) {
			return "";
		}
		return CodeMarkupUtils.getFullMarkup(current ? currColorer : prevColorer, line, source, tabWidth, wrapStops, wrapLineInsert);
	}

	/**
	 * A line number as shown; numbers below 1 stand for no line.
	 */
	protected static String number(int lineNumber) {
		return lineNumber > 0 ? Integer.toString(lineNumber) : "";
	}

	protected final void rowStart(RowType type) {
		try {
			emitRowStart(out, "r" + (++rowCount), type);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected final void cell(CellType type, String html) {
		try {
			emitCell(out, type, html);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected final void rowEnd() {
		try {
			emitRowEnd(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void visitEof() {
	}
}

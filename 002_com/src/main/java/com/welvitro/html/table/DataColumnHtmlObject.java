/*
 * Renders cells that hold HTML objects by letting each one emit into an in-memory HtmlWriter set
 * up for the requesting browser, then returns the collected markup as the cell content.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IHtmlObject;
import com.welvitro.text.AbstractTextDecorator;

import java.io.IOException;
import java.io.StringWriter;

public class DataColumnHtmlObject extends DataColumn {
	public DataColumnHtmlObject() {
	}

	public DataColumnHtmlObject(String title) {
		super(title);
	}

	public DataColumnHtmlObject(String title, boolean allowWrap) {
		super(title);
		wrap = allowWrap;
	}

	@Override
	public boolean canWrap() {
		return wrap;
	}

	@Override
	public String getHtmlContent(Engine engine, Object data, AbstractTextDecorator decorator, Browser browser) {
		// Data must implement IHtmlObject; any other type fails this cast with a
		// ClassCastException.
		IHtmlObject cell = (IHtmlObject) data;
		try {
			StringWriter string = new StringWriter();
			HtmlWriter hw = new HtmlWriter(string, browser);
			cell.emit(hw);
			// Flushing before reading makes any output still buffered in the writer reach the
			// StringWriter.
			hw.flush();
			return string.toString();
		} catch (IOException ioe) {
			// The failure is logged and the cell is left empty rather than the exception being
			// passed on.
			DataTable.log.warn("Exception occurred writing data to client.", ioe);
			return "";
		}
	}

	private boolean wrap = false;
}
